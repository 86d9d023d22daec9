/*
 * Reapplies the display settings stored in the "ITEM" preferences when a broadcast arrives, but
 * only when the saved_set_on_boot flag is true. Every write goes through one RootUtils, which runs
 * each command through su and toasts through SendToast when it fails. A preference key that is
 * absent means that setting was never saved, and its node is left as it is. For min and RGB the
 * first node that exists wins. Sat, val and cont get fixed offsets added before they are written.
 */
package re.codefi.savoca.kcal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * At boot, when "set on boot" is on, writes each setting that MainActivity's Save button stored to
 * its node, with the same node choice and offsets as MainActivity's listeners.
 */
public class BootReceiver extends BroadcastReceiver {

    /**
     * Each directory ends in a slash so that a node name can be appended to it directly.
     */
    private static final String CTRL = "/sys/devices/platform/kcal_ctrl.0/";
    private static final String FB0 = "/sys/devices/virtual/graphics/fb0/";
    private static final String MDNIE = "/sys/devices/13900000.dsim/lcd/panel/mdnie/";

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPref = context.getSharedPreferences("ITEM", Context.MODE_PRIVATE);
        // This returns before any su call, so with the flag off nothing is written at all.
        if (!sharedPref.getBoolean("saved_set_on_boot", false))
            return;
        RootUtils rootUtils = new RootUtils(new SendToast(context));
        // Each contains() check means the getter's default is never what gets written; a value is
        // written only when it was saved.
        if (sharedPref.contains("saved_kcal_enable"))
            rootUtils.echo(sharedPref.getBoolean("saved_kcal_enable", true) ? "1" : "0", CTRL + "kcal_enable");
        if (sharedPref.contains("saved_kcal_invert"))
            rootUtils.echo(sharedPref.getBoolean("saved_kcal_invert", false) ? "1" : "0", CTRL + "kcal_invert");
        if (sharedPref.contains("saved_kcal_min")) {
            String min = sharedPref.getString("saved_kcal_min", "35");
            // kcal_ctrl.0 is tried before fb0, and at most one min node is written. If neither
            // exists, min is skipped.
            if (rootUtils.doesFileExist(CTRL + "kcal_min"))
                rootUtils.echo(min, CTRL + "kcal_min");
            else if (rootUtils.doesFileExist(FB0 + "kcal_min"))
                rootUtils.echo(min, FB0 + "kcal_min");
        }
        if (sharedPref.contains("saved_kcal_rgb")) {
            String rgb = sharedPref.getString("saved_kcal_rgb", "256 256 256");
            if (rootUtils.doesFileExist(CTRL + "kcal"))
                rootUtils.echo(rgb, CTRL + "kcal");
            else if (rootUtils.doesFileExist(FB0 + "kcal"))
                rootUtils.echo(rgb, FB0 + "kcal");
            else if (rootUtils.doesFileExist(MDNIE + "sensorRGB")) {
                // accessibility, mode and scenario are written before sensorRGB, with the same
                // values the sensorRGB test expects after a drag.
                rootUtils.echo("0", MDNIE + "accessibility");
                rootUtils.echo("4", MDNIE + "mode");
                rootUtils.echo("8", MDNIE + "scenario");
                rootUtils.echo(rgb, MDNIE + "sensorRGB");
            }
            // kcal_ctrl is set to 1 after the RGB write whenever it exists, whichever RGB node was
            // used.
            if (rootUtils.doesFileExist(CTRL + "kcal_ctrl"))
                rootUtils.echo("1", CTRL + "kcal_ctrl");
        }
        // Grayscale takes precedence: with saved_kcal_gscale true, 128 is written whatever sat was
        // saved. Otherwise 223 is added, so a saved "50" becomes 273. A non-numeric string makes
        // parseInt throw out of onReceive, and the later writes are skipped.
        if (sharedPref.contains("saved_kcal_sat"))
            rootUtils.echo(sharedPref.getBoolean("saved_kcal_gscale", false) ? "128"
                    : String.valueOf(Integer.parseInt(sharedPref.getString("saved_kcal_sat", "32")) + 223), CTRL + "kcal_sat");
        // val and cont both add 127, so a stored "10" is written as 137 and "128" as 255.
        if (sharedPref.contains("saved_kcal_val"))
            rootUtils.echo(String.valueOf(Integer.parseInt(sharedPref.getString("saved_kcal_val", "128")) + 127), CTRL + "kcal_val");
        if (sharedPref.contains("saved_kcal_cont"))
            rootUtils.echo(String.valueOf(Integer.parseInt(sharedPref.getString("saved_kcal_cont", "128")) + 127), CTRL + "kcal_cont");
        // Hue is written as stored, with no offset. For sat, val, cont and hue, kcal_ctrl.0 is the
        // only node tried.
        if (sharedPref.contains("saved_kcal_hue"))
            rootUtils.echo(sharedPref.getString("saved_kcal_hue", "0"), CTRL + "kcal_hue");
    }
}
