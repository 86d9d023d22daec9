/*
 * Robolectric tests that drive MainActivity through its views and check what it wrote into plain
 * files under $KCAL_DEVICE. Each test starts from an empty directory and creates only the nodes
 * its case needs with node(). Node presence decides which controls show and which max applies, so
 * the nodes must be set up before open(). The tests then act through clicks, setProgress or the
 * SeekBar callbacks, and read the files back with read(). Saved settings sit in the "ITEM"
 * preferences, which BootReceiver also reads.
 */
package re.codefi.savoca.kcal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Each test lays out the phone's nodes in $KCAL_DEVICE, which stubs/su mounts over /sys/devices. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is read once when the class loads, so KCAL_DEVICE must be set before the tests run. If
     * it is unset, new File(null) throws.
     */
    private static final Path DEVICE = new File(System.getenv("KCAL_DEVICE")).toPath();
    /**
     * These paths are relative to DEVICE and match BootReceiver's directories without the
     * /sys/devices/ prefix.
     */
    private static final String CTRL = "platform/kcal_ctrl.0/";
    private static final String FB0 = "virtual/graphics/fb0/";
    private static final String MDNIE = "13900000.dsim/lcd/panel/mdnie/";

    private MainActivity activity;

    @Before
    public void clearDevice() throws IOException {
        if (Files.exists(DEVICE))
            try (Stream<Path> paths = Files.walk(DEVICE)) {
                // Reverse order puts children before their directory, so each directory is empty
                // by the time it is deleted.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        // Recreated so that the root always exists, even on the first run.
        Files.createDirectories(DEVICE);
    }

    private static void node(String path, String value) throws IOException {
        Files.createDirectories(DEVICE.resolve(path).getParent());
        // read() trims the trailing newline again, so tests compare bare values.
        Files.writeString(DEVICE.resolve(path), value + "\n");
    }

    private static String read(String path) throws IOException {
        return Files.readString(DEVICE.resolve(path)).trim();
    }

    /**
     * Lays out every kcal_ctrl.0 node with fixed values. Tests call this again after saving to
     * reset the nodes, so that boot writes can be told apart from the writes made by the bars.
     */
    private void fullPanel() throws IOException {
        node(CTRL + "kcal", "200 180 160");
        node(CTRL + "kcal_ctrl", "0");
        node(CTRL + "kcal_enable", "1");
        node(CTRL + "kcal_invert", "0");
        node(CTRL + "kcal_min", "35");
        node(CTRL + "kcal_sat", "300");
        node(CTRL + "kcal_val", "255");
        node(CTRL + "kcal_cont", "255");
        node(CTRL + "kcal_hue", "0");
    }

    private void open() {
        // setup() runs the activity through to resume, so the nodes are read at this point.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
    }

    private void bar(int id, int progress) {
        // setProgress triggers the bar's change listener, and the tests expect the node write from
        // this call alone.
        this.<SeekBar>view(id).setProgress(progress);
    }

    private void boot() {
        // Idling the main looper delivers the broadcast before the test reads any node.
        activity.getApplicationContext().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    @Test
    public void openShowsEachNodeValueAndHidesMissingControls() throws IOException {
        node(CTRL + "kcal", "200 180 160");
        node(CTRL + "kcal_enable", "1");
        node(CTRL + "kcal_sat", "300");
        open();
        // The kcal_ctrl.0 RGB node sets the max to 256. The sat node's 300 is shown as 77, which
        // is 300 minus 223.
        assertEquals(256, Utils.KCAL_MAX);
        assertEquals(256, this.<SeekBar>view(R.id.kcal_red).getMax());
        assertEquals(180, this.<SeekBar>view(R.id.kcal_green).getProgress());
        assertEquals("160", text(R.id.kcal_blue_progress));
        assertTrue(this.<Switch>view(R.id.kcal_enable).isChecked());
        assertEquals("77", text(R.id.kcal_sat_progress));
        // Invert, min and hue have no nodes here, so their controls are hidden.
        assertEquals(View.GONE, view(R.id.kcal_invert).getVisibility());
        assertEquals(View.GONE, view(R.id.kcal_min).getVisibility());
        assertEquals(View.GONE, view(R.id.kcal_hue).getVisibility());
        assertEquals(View.GONE, view(R.id.kcal_support_missing).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.kcal_preferences).getVisibility());
    }

    @Test
    public void openWithoutRgbNodeShowsOnlySupportMissingInRed() throws IOException {
        node(CTRL + "kcal_enable", "1");
        open();
        // Without any RGB node, the missing-support text shows and everything else is hidden, even
        // though kcal_enable exists.
        assertEquals(View.VISIBLE, view(R.id.kcal_support_missing).getVisibility());
        assertEquals(Color.rgb(200, 0, 0), this.<TextView>view(R.id.kcal_support_missing).getCurrentTextColor());
        assertEquals(View.GONE, view(R.id.set_on_boot).getVisibility());
        assertEquals(View.GONE, view(R.id.kcal_red).getVisibility());
        assertEquals(View.GONE, view(R.id.kcal_preferences).getVisibility());
    }

    @Test
    public void sensorRgbPanelHas255AndWritesMdnieNodesOnDrag() throws IOException {
        node(MDNIE + "sensorRGB", "255 250 245");
        node(MDNIE + "accessibility", "1");
        node(MDNIE + "mode", "1");
        node(MDNIE + "scenario", "1");
        open();
        // A sensorRGB node on its own makes the max 255.
        assertEquals(255, Utils.KCAL_MAX);
        assertEquals(255, this.<SeekBar>view(R.id.kcal_blue).getMax());
        // The drag start is simulated before the progress change. Only red changes in the written
        // triple.
        activity.onStartTrackingTouch(view(R.id.kcal_red));
        bar(R.id.kcal_red, 100);
        assertEquals("0 4 8", read(MDNIE + "accessibility") + " " + read(MDNIE + "mode") + " " + read(MDNIE + "scenario"));
        assertEquals("100 250 245", read(MDNIE + "sensorRGB"));
    }

    @Test
    public void setOnBootWarnsWhenNothingIsSavedAndStoresTheFlag() throws IOException {
        node(CTRL + "kcal", "256 256 256");
        open();
        // With nothing saved, the click still stores the flag and only warns by toast.
        click(R.id.set_on_boot);
        assertEquals("You haven't saved anything yet!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.getSharedPreferences("ITEM", Context.MODE_PRIVATE).getBoolean("saved_set_on_boot", false));
    }

    @Test
    public void bootWritesSavedSettingsOnlyWithSetOnBootOn() throws IOException {
        fullPanel();
        open();
        bar(R.id.kcal_red, 150);
        bar(R.id.kcal_hue, 10);
        // First pass: the settings are saved but set on boot is still off. After fullPanel resets
        // the nodes, the boot must leave kcal at 200 180 160.
        click(R.id.kcal_save);
        fullPanel();
        boot();
        assertEquals("200 180 160", read(CTRL + "kcal"));

        // Second pass: grayscale goes on and enable goes off before saving again, then set on boot
        // is enabled. The boot must write red 150, ctrl 1, enable 0, sat 128 and hue 10. Min 35
        // and val 255 match both the reset values and the saved ones.
        click(R.id.kcal_gscale);
        click(R.id.kcal_enable);
        click(R.id.kcal_save);
        click(R.id.set_on_boot);
        fullPanel();
        boot();
        assertEquals("150 180 160", read(CTRL + "kcal"));
        assertEquals("1", read(CTRL + "kcal_ctrl"));
        assertEquals("0", read(CTRL + "kcal_enable"));
        assertEquals("35", read(CTRL + "kcal_min"));
        assertEquals("128", read(CTRL + "kcal_sat"));
        assertEquals("255", read(CTRL + "kcal_val"));
        assertEquals("10", read(CTRL + "kcal_hue"));
    }

    @Test
    public void enableAndInvertWriteOneOrZero() throws IOException {
        fullPanel();
        open();
        click(R.id.kcal_enable);
        click(R.id.kcal_invert);
        assertEquals("0", read(CTRL + "kcal_enable"));
        assertEquals("1", read(CTRL + "kcal_invert"));
    }

    @Test
    public void unreadableAndUnwritableNodeIsReported() throws IOException {
        node(CTRL + "kcal", "256 256 256");
        // A directory in place of the kcal_enable file makes both head and the echo redirect fail.
        // This gives the read toast on open and the write toast on click.
        Files.createDirectories(DEVICE.resolve(CTRL + "kcal_enable"));
        open();
        assertEquals("Could not read /sys/devices/" + CTRL + "kcal_enable", ShadowToast.getTextOfLatestToast());
        click(R.id.kcal_enable);
        assertEquals("Could not write /sys/devices/" + CTRL + "kcal_enable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grayscaleWrites128AndDisablesSatUntilTurnedOff() throws IOException {
        fullPanel();
        open();
        click(R.id.kcal_gscale);
        assertEquals("128", read(CTRL + "kcal_sat"));
        assertFalse(view(R.id.kcal_sat).isEnabled());
        // Turning grayscale off writes back 300, the sat value read at open.
        click(R.id.kcal_gscale);
        assertEquals("300", read(CTRL + "kcal_sat"));
        assertTrue(view(R.id.kcal_sat).isEnabled());
    }

    @Test
    public void colorBarWritesRgbAndCtrlAndReleaseStoresIt() throws IOException {
        fullPanel();
        open();
        bar(R.id.kcal_green, 100);
        // Moving green writes the whole triple and sets kcal_ctrl to 1. Releasing the bar stores
        // the triple under screen_on_kcal.
        assertEquals("200 100 160", read(CTRL + "kcal"));
        assertEquals("1", read(CTRL + "kcal_ctrl"));
        assertEquals("100", text(R.id.kcal_green_progress));
        activity.onStopTrackingTouch(view(R.id.kcal_green));
        assertEquals("200 100 160", activity.getSharedPreferences("ITEM", Context.MODE_PRIVATE).getString("screen_on_kcal", null));
    }

    @Test
    public void minBarOnFb0WritesMinAndRaisesColorsBelowIt() throws IOException {
        // fb0 nodes alone give a max of 255. Raising min to 100 lifts green from 50 to 100, while
        // 200 and 255 stay as they are.
        node(FB0 + "kcal", "200 50 255");
        node(FB0 + "kcal_min", "35");
        open();
        assertEquals(255, Utils.KCAL_MAX);
        bar(R.id.kcal_min, 100);
        assertEquals("100", read(FB0 + "kcal_min"));
        assertEquals("200 100 255", read(FB0 + "kcal"));
        assertEquals("100", text(R.id.kcal_min_progress));
        assertEquals("100", text(R.id.kcal_green_progress));
    }

    @Test
    public void satValContHueWriteWithTheirOffsets() throws IOException {
        fullPanel();
        open();
        // Traced offsets: sat 50+223=273, val 10+127=137, cont 20+127=147. Hue is written as is.
        bar(R.id.kcal_sat, 50);
        bar(R.id.kcal_val, 10);
        bar(R.id.kcal_cont, 20);
        bar(R.id.kcal_hue, 700);
        assertEquals("273", read(CTRL + "kcal_sat"));
        assertEquals("137", read(CTRL + "kcal_val"));
        assertEquals("147", read(CTRL + "kcal_cont"));
        assertEquals("700", read(CTRL + "kcal_hue"));
    }

    @Test
    public void restoreWritesWhatSaveStored() throws IOException {
        fullPanel();
        open();
        // Enable, min, red, sat and cont are saved, then each is changed before restore, and
        // restore must write the saved values back. For example, cont 90 is written as 90+127=217.
        click(R.id.kcal_enable);
        bar(R.id.kcal_min, 40);
        bar(R.id.kcal_red, 150);
        bar(R.id.kcal_sat, 50);
        bar(R.id.kcal_cont, 90);
        click(R.id.kcal_save);
        click(R.id.kcal_enable);
        bar(R.id.kcal_min, 0);
        bar(R.id.kcal_red, 250);
        bar(R.id.kcal_sat, 0);
        bar(R.id.kcal_cont, 0);
        click(R.id.kcal_restore);
        assertEquals("0", read(CTRL + "kcal_enable"));
        assertEquals("40", read(CTRL + "kcal_min"));
        assertEquals("150 180 160", read(CTRL + "kcal"));
        assertEquals("273", read(CTRL + "kcal_sat"));
        assertEquals("217", read(CTRL + "kcal_cont"));
    }
}
