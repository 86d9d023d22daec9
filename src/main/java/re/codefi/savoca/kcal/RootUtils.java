/*
 * Runs every node access as a separate "su -c" shell command and reads at most the first line of
 * its output. doesFileExist, readSingleLine and echo all go through the private su helper. On
 * failure, su shows a short toast and returns null. Callers turn that null into false or "".
 */
package re.codefi.savoca.kcal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Reaches the sysfs nodes as root: every call runs one shell command through "su -c" and tells the
 * user through its SendToast when the command fails.
 */
public class RootUtils {

    private final SendToast mSendToast;

    public RootUtils(SendToast sendToast) {
        mSendToast = sendToast;
    }

    public boolean doesFileExist(String path) {
        // The shell test always prints 1 or 0 and exits 0, so the command fails only when su
        // itself fails. That is why this toast blames root access, and why null counts as missing.
        return "1".equals(su("[ -e " + path + " ] && echo 1 || echo 0", "Root access is not available"));
    }

    /** Returns the node's first line, or "" when it can't be read. */
    public String readSingleLine(String path) {
        String line = su("head -n 1 " + path, "Could not read " + path);
        return line == null ? "" : line;
    }

    public void echo(String value, String path) {
        // The shell redirection does the write. A failed redirect makes the command exit non-zero,
        // which su reports with the write toast.
        su("echo " + value + " > " + path, "Could not write " + path);
    }

    /**
     * Returns the command's first line of output ("" when it prints none), or null after showing
     * failMessage when su can't run it or it exits non-zero.
     */
    private String su(String command, String failMessage) {
        try {
            Process process = new ProcessBuilder("su", "-c", command)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start();
            String line;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                // Only the first line is kept, and the reader is closed before waitFor.
                line = reader.readLine();
            }
            if (process.waitFor() == 0)
                return line == null ? "" : line;
        } catch (IOException e) {
            // no su on this phone
        } catch (InterruptedException e) {
            // Restores the interrupt flag, then falls through to the toast and null like any other
            // failure.
            Thread.currentThread().interrupt();
        }
        mSendToast.quick(failMessage);
        return null;
    }
}
