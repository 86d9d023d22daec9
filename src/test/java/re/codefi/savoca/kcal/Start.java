/*
 * Launches MainActivity under Robolectric against a copy of the sample node tree in stubs/device
 * and prints what the screen shows. start() reuses MainActivityTest.clearDevice() to empty
 * $KCAL_DEVICE, copies the sample tree into it and opens the activity. print() then walks the
 * content view depth-first and prints only visible views, so controls hidden for missing nodes
 * never appear.
 */
package re.codefi.savoca.kcal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the host's part, launching MainActivity on a copy of the sample phone in
 * stubs/device, and prints each visible control with its value. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws IOException {
        Path device = new File(System.getenv("KCAL_DEVICE")).toPath();
        Path sample = new File("stubs/device").toPath();
        // A throwaway MainActivityTest is created only for its wipe-and-recreate of the device
        // root.
        new MainActivityTest().clearDevice();
        try (Stream<Path> paths = Files.walk(sample)) {
            // Files.walk yields each directory before its contents, so parent directories exist
            // before files are copied into them.
            for (Path path : (Iterable<Path>) paths::iterator) {
                // Resolving the relative path's string, rather than the Path itself, lets the path
                // be resolved against the device root even if the two roots belong to different
                // file systems.
                Path copy = device.resolve(sample.relativize(path).toString());
                if (Files.isDirectory(path))
                    Files.createDirectories(copy);
                else
                    Files.copy(path, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The title comes first, followed by the view tree.
        System.out.println("\n" + activity.getTitle());
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A view that isn't visible cuts off its whole subtree, so children of a hidden group are
        // never printed.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Switch is tested before TextView because Switch is a TextView subclass. In the other
        // order, switches would print without their on or off state.
        if (view instanceof Switch)
            System.out.println(((Switch) view).getText() + ": " + (((Switch) view).isChecked() ? "on" : "off"));
        else if (view instanceof TextView)
            System.out.println(((TextView) view).getText());
        else if (view instanceof SeekBar)
            System.out.println("  bar at " + ((SeekBar) view).getProgress() + " of " + ((SeekBar) view).getMax()
                    + (view.isEnabled() ? "" : " (disabled)"));
        else if (view instanceof LinearLayout && ((LinearLayout) view).getOrientation() == LinearLayout.HORIZONTAL
                && ((LinearLayout) view).getChildAt(0) instanceof TextView) {
            // A horizontal row that starts with a TextView prints on one line. Every child is cast
            // to TextView, so such a row must hold only TextViews.
            StringBuilder line = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                line.append(((TextView) ((ViewGroup) view).getChildAt(i)).getText()).append("  ");
            System.out.println(line.toString().trim());
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
