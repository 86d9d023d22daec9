/*
 * Builds a single screen that reads display color calibration values from kernel sysfs nodes
 * through a root helper, shows them on switches and seek bars, and writes each change straight
 * back to the matching node. onCreate probes which nodes exist and hides the controls for missing
 * ones. For each remaining control it sets the range, loads the current value and only then
 * attaches a listener, so loading does not echo values back. The red, green, blue and minimum bars
 * share this activity as their listener, while saturation, value, contrast and hue use inline
 * listeners with their own offsets. A save and restore pair copies control state to and from the
 * "ITEM" shared preferences, and restoring drives the same listeners that write to sysfs.
 */
package re.codefi.savoca.kcal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * Serves as the shared SeekBar listener for the red, green, blue and minimum bars, so
 * onProgressChanged must tell them apart by view id.
 */
public class MainActivity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Root helper used for every existence check, read and write of sysfs nodes; it is given
     * mSendToast, so it must be built after it.
     */
    private RootUtils mRootUtils;
    /**
     * Shows short toast messages and is passed on to mRootUtils.
     */
    private SendToast mSendToast;

    /**
     * Warning label that stays visible, in red, only when none of the three RGB nodes exists; it
     * is hidden otherwise.
     */
    private TextView textViewKcalSupportMissing;

    private View viewSetOnBootPadding;
    private Switch switchSetOnBoot;

    private View viewKcalEnablePadding;
    private Switch switchKcalEnable;
    private View viewKcalInvertPadding;
    private Switch switchKcalInvert;
    private View viewKcalGscalePadding;
    private Switch switchKcalGscale;
    private TextView textViewKcalRedTitle, textViewKcalRedProgress;
    private TextView textViewKcalGreenTitle, textViewKcalGreenProgress;
    private TextView textViewKcalBlueTitle, textViewKcalBlueProgress;
    private TextView textViewKcalMinTitle, textViewKcalMinProgress;
    private TextView textViewKcalSatTitle, textViewKcalSatProgress;
    private TextView textViewKcalValTitle, textViewKcalValProgress;
    private TextView textViewKcalContTitle, textViewKcalContProgress;
    private TextView textViewKcalHueTitle, textViewKcalHueProgress;

    private View viewKcalRgbPadding;
    private LinearLayout linearLayoutKcalRedPadding, linearLayoutKcalGreenPadding, linearLayoutKcalBluePadding;
    /**
     * RGB bars range from 0 to Utils.KCAL_MAX, and their progress is written unchanged as the
     * space-separated triple built by getRGBString.
     */
    private SeekBar seekBarKcalRed, seekBarKcalGreen, seekBarKcalBlue;
    private LinearLayout linearLayoutKcalMinPadding;
    private SeekBar seekBarKcalMin;
    private LinearLayout linearLayoutKcalSatPadding, linearLayoutKcalValPadding,
            linearLayoutKcalContPadding, linearLayoutKcalHuePadding;
    /**
     * Saturation, value and contrast bars hold the sysfs value minus a fixed offset (223, 127 and
     * 127), while hue holds the sysfs value directly.
     */
    private SeekBar seekBarKcalSat, seekBarKcalVal, seekBarKcalCont, seekBarKcalHue;

    private View viewKcalPreferencesPadding;
    /**
     * Holds the save and restore buttons; its visibility, decided earlier in onCreate, controls
     * whether the buttons get click listeners at all.
     */
    private LinearLayout linearLayoutKcalPreferences;
    private Button buttonKcalSave, buttonKcalRestore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById call below, or those lookups return
        // null.
        setContentView(R.layout.activity_main);
        // the classes used
        mSendToast = new SendToast(this);
        // Order matters here because the root helper takes the toast helper in its constructor.
        mRootUtils = new RootUtils(mSendToast);
        // shared preferences
        final SharedPreferences sharedPref = getSharedPreferences("ITEM", Context.MODE_PRIVATE);
        // One editor is shared by the boot switch and save listeners; each apply() commits
        // everything put on this editor so far and writes to disk asynchronously.
        final SharedPreferences.Editor editor = sharedPref.edit();
        // views
        textViewKcalSupportMissing = (TextView) findViewById(R.id.kcal_support_missing);
        viewSetOnBootPadding = findViewById(R.id.set_on_boot_padding);
        switchSetOnBoot = (Switch) findViewById(R.id.set_on_boot);
        viewKcalEnablePadding = findViewById(R.id.kcal_enable_padding);
        switchKcalEnable = (Switch) findViewById(R.id.kcal_enable);
        viewKcalInvertPadding = findViewById(R.id.kcal_invert_padding);
        switchKcalInvert = (Switch) findViewById(R.id.kcal_invert);
        viewKcalGscalePadding = findViewById(R.id.kcal_gscale_padding);
        switchKcalGscale = (Switch) findViewById(R.id.kcal_gscale);
        viewKcalRgbPadding = findViewById(R.id.kcal_rgb_padding);
        linearLayoutKcalRedPadding = (LinearLayout) findViewById(R.id.kcal_red_padding);
        textViewKcalRedTitle = (TextView) findViewById(R.id.kcal_red_title);
        textViewKcalRedProgress = (TextView) findViewById(R.id.kcal_red_progress);
        seekBarKcalRed = (SeekBar) findViewById(R.id.kcal_red);
        linearLayoutKcalGreenPadding = (LinearLayout) findViewById(R.id.kcal_green_padding);
        textViewKcalGreenTitle = (TextView) findViewById(R.id.kcal_green_title);
        textViewKcalGreenProgress = (TextView) findViewById(R.id.kcal_green_progress);
        seekBarKcalGreen = (SeekBar) findViewById(R.id.kcal_green);
        linearLayoutKcalBluePadding = (LinearLayout) findViewById(R.id.kcal_blue_padding);
        textViewKcalBlueTitle = (TextView) findViewById(R.id.kcal_blue_title);
        textViewKcalBlueProgress = (TextView) findViewById(R.id.kcal_blue_progress);
        seekBarKcalBlue = (SeekBar) findViewById(R.id.kcal_blue);
        linearLayoutKcalMinPadding = (LinearLayout) findViewById(R.id.kcal_min_padding);
        textViewKcalMinTitle = (TextView) findViewById(R.id.kcal_min_title);
        textViewKcalMinProgress = (TextView) findViewById(R.id.kcal_min_progress);
        seekBarKcalMin = (SeekBar) findViewById(R.id.kcal_min);
        linearLayoutKcalSatPadding = (LinearLayout) findViewById(R.id.kcal_sat_padding);
        textViewKcalSatTitle = (TextView) findViewById(R.id.kcal_sat_title);
        textViewKcalSatProgress = (TextView) findViewById(R.id.kcal_sat_progress);
        seekBarKcalSat = (SeekBar) findViewById(R.id.kcal_sat);
        linearLayoutKcalValPadding = (LinearLayout) findViewById(R.id.kcal_val_padding);
        textViewKcalValTitle = (TextView) findViewById(R.id.kcal_val_title);
        textViewKcalValProgress = (TextView) findViewById(R.id.kcal_val_progress);
        seekBarKcalVal = (SeekBar) findViewById(R.id.kcal_val);
        linearLayoutKcalContPadding = (LinearLayout) findViewById(R.id.kcal_cont_padding);
        textViewKcalContTitle = (TextView) findViewById(R.id.kcal_cont_title);
        textViewKcalContProgress = (TextView) findViewById(R.id.kcal_cont_progress);
        seekBarKcalCont = (SeekBar) findViewById(R.id.kcal_cont);
        linearLayoutKcalHuePadding = (LinearLayout) findViewById(R.id.kcal_hue_padding);
        textViewKcalHueTitle = (TextView) findViewById(R.id.kcal_hue_title);
        textViewKcalHueProgress = (TextView) findViewById(R.id.kcal_hue_progress);
        seekBarKcalHue = (SeekBar) findViewById(R.id.kcal_hue);
        viewKcalPreferencesPadding = findViewById(R.id.kcal_preferences_padding);
        linearLayoutKcalPreferences = (LinearLayout) findViewById(R.id.kcal_preferences);
        buttonKcalSave = (Button) findViewById(R.id.kcal_save);
        buttonKcalRestore = (Button) findViewById(R.id.kcal_restore);
        // setup max values
        if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal"))
            Utils.KCAL_MAX = 256;
        else if (mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal"))
            Utils.KCAL_MAX = 255;
        else if (mRootUtils.doesFileExist("/sys/devices/13900000.dsim/lcd/panel/mdnie/sensorRGB"))
            Utils.KCAL_MAX = 255;

        // set on boot
        switchSetOnBoot.setChecked(sharedPref.getBoolean("saved_set_on_boot", false));
        // Stores the boot choice on every flip, but first warns when it is turned on before any
        // RGB triple has been saved.
        switchSetOnBoot.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // "null" is the default returned when saved_kcal_rgb was never written, so the
                // toast appears only until the first save on a device with an RGB node.
                if (isChecked && sharedPref.getString("saved_kcal_rgb", "null").equals("null"))
                    mSendToast.quick("You haven't saved anything yet!");
                editor.putBoolean("saved_set_on_boot", isChecked);
                editor.apply();
            }
        });

        /********************
         *  KCAL CONTROLS
         ********************/

        // kcal enable
        if (!mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_enable")) {
            // Without the node, both the switch and its padding are hidden, and the switch gets no
            // listener.
            viewKcalEnablePadding.setVisibility(View.GONE);
            switchKcalEnable.setVisibility(View.GONE);
        } else {
            // The switch is checked only when the node reads exactly "1"; the listener is attached
            // afterwards, so this initial setChecked does not write back.
            switchKcalEnable.setChecked(mRootUtils.readSingleLine("/sys/devices/platform/kcal_ctrl.0/kcal_enable").equals("1"));
            switchKcalEnable.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writes "1" or "0" on every flip, including flips made programmatically by
                    // the restore button.
                    mRootUtils.echo(isChecked?"1":"0", "/sys/devices/platform/kcal_ctrl.0/kcal_enable");
                }
            });
        }
        // kcal invert
        if (!mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_invert")) {
            viewKcalInvertPadding.setVisibility(View.GONE);
            switchKcalInvert.setVisibility(View.GONE);
        } else {
            // Same pattern as the enable switch: checked only on an exact "1", with the listener
            // attached after the initial state is set.
            switchKcalInvert.setChecked(mRootUtils.readSingleLine("/sys/devices/platform/kcal_ctrl.0/kcal_invert").equals("1"));
            switchKcalInvert.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mRootUtils.echo(isChecked?"1":"0", "/sys/devices/platform/kcal_ctrl.0/kcal_invert");
                }
            });
        }
        // kcal gscale (a sat value of 128 means grayscale)
        if (!mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_sat")) {
            // The grayscale switch relies on the saturation node; when that node is missing, the
            // saturation bar is hidden further down by the same check.
            viewKcalGscalePadding.setVisibility(View.GONE);
            switchKcalGscale.setVisibility(View.GONE);
        } else {
            // Grayscale is detected by the exact value "128". When it is on, the saturation bar is
            // disabled so the user cannot drag it and overwrite 128.
            switchKcalGscale.setChecked(mRootUtils.readSingleLine("/sys/devices/platform/kcal_ctrl.0/kcal_sat").equals("128"));
            if (switchKcalGscale.isChecked())
                seekBarKcalSat.setEnabled(false);
            switchKcalGscale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Turning grayscale off writes the saturation bar's current progress plus 223,
                    // e.g. progress 32 gives 255, restoring the pre-grayscale level.
                    String prevSatProgress = String.valueOf(seekBarKcalSat.getProgress() + 223);
                    mRootUtils.echo(isChecked?"128":prevSatProgress, "/sys/devices/platform/kcal_ctrl.0/kcal_sat");
                    // Keeps the saturation bar usable only while grayscale is off.
                    seekBarKcalSat.setEnabled(!isChecked); // disable sat seekbar when gscale is on
                }
            });
        }

        // calculate our min's max first
        if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_min")
                || mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal_min")) {
            // Utils.KCAL_MAX must already be set by the probe above: 256 with the kcal_ctrl.0
            // node, otherwise 255, and it keeps whatever value Utils already held when no RGB node
            // exists.
            seekBarKcalMin.setMax(Utils.KCAL_MAX);
            // The kcal_ctrl.0 node takes priority over fb0, the same order onProgressChanged uses
            // when writing; non-numeric content makes parseInt throw NumberFormatException.
            if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_min"))
                seekBarKcalMin.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/platform/kcal_ctrl.0/kcal_min")));
            else if (mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal_min"))
                seekBarKcalMin.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/virtual/graphics/fb0/kcal_min")));
            // The label is filled by hand here because no listener is attached yet to update it.
            textViewKcalMinProgress.setText(String.valueOf(seekBarKcalMin.getProgress()));
            // Attached only after setProgress, so loading the current value does not trigger a
            // write; from now on the min bar is handled by onProgressChanged.
            seekBarKcalMin.setOnSeekBarChangeListener(this);
        } else {
            linearLayoutKcalMinPadding.setVisibility(View.GONE);
            seekBarKcalMin.setVisibility(View.GONE);
        }

        // No RGB node at all means no color support: the boot switch, RGB bars and save/restore
        // section are hidden, and the missing-support warning stays visible in red.
        if (!mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal")
                && !mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal")
                && !mRootUtils.doesFileExist("/sys/devices/13900000.dsim/lcd/panel/mdnie/sensorRGB")) {
            viewSetOnBootPadding.setVisibility(View.GONE);
            switchSetOnBoot.setVisibility(View.GONE);
            textViewKcalSupportMissing.setTextColor(Color.rgb(200, 0, 0));
            linearLayoutKcalRedPadding.setVisibility(View.GONE);
            seekBarKcalRed.setVisibility(View.GONE);
            linearLayoutKcalGreenPadding.setVisibility(View.GONE);
            seekBarKcalGreen.setVisibility(View.GONE);
            linearLayoutKcalBluePadding.setVisibility(View.GONE);
            seekBarKcalBlue.setVisibility(View.GONE);
            viewKcalPreferencesPadding.setVisibility(View.GONE);
            // Hiding this layout also keeps the save and restore buttons from getting listeners
            // further down.
            linearLayoutKcalPreferences.setVisibility(View.GONE);
        } else {
            textViewKcalSupportMissing.setVisibility(View.GONE);
            // The maximum must be set before setProgress, because SeekBar clamps progress to the
            // current max.
            seekBarKcalRed.setMax(Utils.KCAL_MAX);
            seekBarKcalGreen.setMax(Utils.KCAL_MAX);
            seekBarKcalBlue.setMax(Utils.KCAL_MAX);
            // Each node holds a space-separated triple, read once per channel, with indexes 0, 1
            // and 2 as red, green and blue. A line with fewer than three fields throws
            // ArrayIndexOutOfBoundsException.
            if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal")) {
                seekBarKcalRed.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/platform/kcal_ctrl.0/kcal").split(" ")[0]));
                seekBarKcalGreen.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/platform/kcal_ctrl.0/kcal").split(" ")[1]));
                seekBarKcalBlue.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/platform/kcal_ctrl.0/kcal").split(" ")[2]));
            } else if (mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal")) {
                seekBarKcalRed.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/virtual/graphics/fb0/kcal").split(" ")[0]));
                seekBarKcalGreen.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/virtual/graphics/fb0/kcal").split(" ")[1]));
                seekBarKcalBlue.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/virtual/graphics/fb0/kcal").split(" ")[2]));
            } else if (mRootUtils.doesFileExist("/sys/devices/13900000.dsim/lcd/panel/mdnie/sensorRGB")) {
                seekBarKcalRed.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/13900000.dsim/lcd/panel/mdnie/sensorRGB").split(" ")[0]));
                seekBarKcalGreen.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/13900000.dsim/lcd/panel/mdnie/sensorRGB").split(" ")[1]));
                seekBarKcalBlue.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/13900000.dsim/lcd/panel/mdnie/sensorRGB").split(" ")[2]));
            }
            // Labels are set by hand because the RGB listeners are attached only afterwards.
            textViewKcalRedProgress.setText(String.valueOf(seekBarKcalRed.getProgress()));
            textViewKcalGreenProgress.setText(String.valueOf(seekBarKcalGreen.getProgress()));
            textViewKcalBlueProgress.setText(String.valueOf(seekBarKcalBlue.getProgress()));
            // The RGB listeners come after setProgress, so the initial load does not rewrite the
            // node.
            seekBarKcalRed.setOnSeekBarChangeListener(this);
            seekBarKcalGreen.setOnSeekBarChangeListener(this);
            seekBarKcalBlue.setOnSeekBarChangeListener(this);
        }

        // kcal sat (seekbar progress is the sysfs value minus 223)
        if (!mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_sat")) {
            linearLayoutKcalSatPadding.setVisibility(View.GONE);
            seekBarKcalSat.setVisibility(View.GONE);
        } else {
            // A range of 0 to 160 maps to sysfs values 223 to 383 through the fixed offset of 223.
            seekBarKcalSat.setMax(160);
            int create_sat = Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/platform/kcal_ctrl.0/kcal_sat"));
            // The grayscale value 128 lies below the offset and would give -95, so it is shown as
            // progress 32 (sysfs 255) instead; otherwise 255 becomes 32 and 300 becomes 77.
            if (create_sat == 128)
                create_sat = 32;
            else
                create_sat -= 223;
            // If grayscale is on, the bar was already disabled above, and this progress is what
            // the switch writes back when grayscale is turned off.
            seekBarKcalSat.setProgress(create_sat);
            textViewKcalSatProgress.setText(String.valueOf(seekBarKcalSat.getProgress()));
            seekBarKcalSat.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Writes on every progress change, whether from the user or from restore,
                    // adding the offset back, e.g. progress 10 becomes 233.
                    mRootUtils.echo(String.valueOf(progress + 223), "/sys/devices/platform/kcal_ctrl.0/kcal_sat");
                    textViewKcalSatProgress.setText(String.valueOf(seekBarKcalSat.getProgress()));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        if (!mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_val")) {
            linearLayoutKcalValPadding.setVisibility(View.GONE);
            seekBarKcalVal.setVisibility(View.GONE);
        } else {
            // A range of 0 to 256 maps to sysfs values 127 to 383 with offset 127; e.g. sysfs 255
            // loads as progress 128, which is also the restore default.
            seekBarKcalVal.setMax(256);
            seekBarKcalVal.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/platform/kcal_ctrl.0/kcal_val")) - 127);
            textViewKcalValProgress.setText(String.valueOf(seekBarKcalVal.getProgress()));
            seekBarKcalVal.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Adds the offset back on every change, e.g. progress 0 writes 127.
                    mRootUtils.echo(String.valueOf(progress + 127), "/sys/devices/platform/kcal_ctrl.0/kcal_val");
                    textViewKcalValProgress.setText(String.valueOf(seekBarKcalVal.getProgress()));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        if (!mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_cont")) {
            linearLayoutKcalContPadding.setVisibility(View.GONE);
            seekBarKcalCont.setVisibility(View.GONE);
        } else {
            // Contrast uses the same 127 offset and range as the value bar, e.g. sysfs 300 loads
            // as progress 173.
            seekBarKcalCont.setMax(256);
            seekBarKcalCont.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/platform/kcal_ctrl.0/kcal_cont")) - 127);
            textViewKcalContProgress.setText(String.valueOf(seekBarKcalCont.getProgress()));
            seekBarKcalCont.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    mRootUtils.echo(String.valueOf(progress + 127), "/sys/devices/platform/kcal_ctrl.0/kcal_cont");
                    textViewKcalContProgress.setText(String.valueOf(seekBarKcalCont.getProgress()));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        if (!mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_hue")) {
            linearLayoutKcalHuePadding.setVisibility(View.GONE);
            seekBarKcalHue.setVisibility(View.GONE);
        } else {
            // Hue has no offset: progress 0 to 1536 is written as is.
            seekBarKcalHue.setMax(1536);
            seekBarKcalHue.setProgress(Integer.parseInt(mRootUtils.readSingleLine("/sys/devices/platform/kcal_ctrl.0/kcal_hue")));
            textViewKcalHueProgress.setText(String.valueOf(seekBarKcalHue.getProgress()));
            seekBarKcalHue.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Writes the raw progress on every change, including changes made by restore.
                    mRootUtils.echo(String.valueOf(progress), "/sys/devices/platform/kcal_ctrl.0/kcal_hue");
                    textViewKcalHueProgress.setText(String.valueOf(seekBarKcalHue.getProgress()));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // preferences
        if (linearLayoutKcalPreferences.getVisibility() != View.GONE) {
            // Saves each control whose node exists, using the same existence checks as the setup
            // above. Saturation, value, contrast and hue are saved as bar progress, not sysfs
            // values, so restore must feed them back through setProgress.
            buttonKcalSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_enable"))
                        editor.putBoolean("saved_kcal_enable", switchKcalEnable.isChecked());
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_invert"))
                        editor.putBoolean("saved_kcal_invert", switchKcalInvert.isChecked());
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal")
                            || mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal")
                            || mRootUtils.doesFileExist("/sys/devices/13900000.dsim/lcd/panel/mdnie/sensorRGB"))
                        editor.putString("saved_kcal_rgb", getRGBString());
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_min")
                            || mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal_min"))
                        editor.putString("saved_kcal_min", String.valueOf(seekBarKcalMin.getProgress()));
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_sat")) {
                        // The saturation progress and the grayscale flag are saved together; while
                        // grayscale is on, the disabled bar keeps its last progress, and that is
                        // the value saved.
                        editor.putString("saved_kcal_sat", String.valueOf(seekBarKcalSat.getProgress()));
                        editor.putBoolean("saved_kcal_gscale", switchKcalGscale.isChecked());
                    }
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_val"))
                        editor.putString("saved_kcal_val", String.valueOf(seekBarKcalVal.getProgress()));
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_cont"))
                        editor.putString("saved_kcal_cont", String.valueOf(seekBarKcalCont.getProgress()));
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_hue"))
                        editor.putString("saved_kcal_hue", String.valueOf(seekBarKcalHue.getProgress()));
                    // A single apply commits every put above in one batch.
                    editor.apply();
                }
            });
            // Pushes saved values back into the controls. Each setChecked or setProgress that
            // changes a value fires that control's listener, which writes the node, so restoring
            // also applies the settings to the display. Missing keys fall back to the defaults
            // written inline.
            buttonKcalRestore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_enable"))
                        switchKcalEnable.setChecked(sharedPref.getBoolean("saved_kcal_enable", true));
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_invert"))
                        switchKcalInvert.setChecked(sharedPref.getBoolean("saved_kcal_invert", false));
                    // Restored before RGB; a changed minimum re-runs the clamp in
                    // onProgressChanged, and the RGB values restored next are clamped again
                    // against it. The default is 35.
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_min")
                            || mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal_min"))
                        seekBarKcalMin.setProgress(Integer.parseInt(sharedPref.getString("saved_kcal_min", "35")));
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal")
                            || mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal")
                            || mRootUtils.doesFileExist("/sys/devices/13900000.dsim/lcd/panel/mdnie/sensorRGB")) {
                        // The default "256 256 256" is clamped by SeekBar to the bar maximum, e.g.
                        // 255 on a 255-max device. Each channel change fires onProgressChanged,
                        // which writes the whole current triple.
                        seekBarKcalRed.setProgress(Integer.parseInt(sharedPref.getString("saved_kcal_rgb", "256 256 256").split(" ")[0]));
                        seekBarKcalGreen.setProgress(Integer.parseInt(sharedPref.getString("saved_kcal_rgb", "256 256 256").split(" ")[1]));
                        seekBarKcalBlue.setProgress(Integer.parseInt(sharedPref.getString("saved_kcal_rgb", "256 256 256").split(" ")[2]));
                    }
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_sat")) {
                        // The switch is set first; if grayscale was saved, its listener writes 128
                        // and the saturation bar keeps its current progress.
                        switchKcalGscale.setChecked(sharedPref.getBoolean("saved_kcal_gscale", false));
                        // Saturation progress is restored only when grayscale was off; the default
                        // 32 corresponds to sysfs 255.
                        if (!sharedPref.getBoolean("saved_kcal_gscale", false))
                            seekBarKcalSat.setProgress(Integer.parseInt(sharedPref.getString("saved_kcal_sat", "32")));
                    }
                    // The default 128 for both value and contrast corresponds to sysfs 255 after
                    // the 127 offset.
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_val"))
                        seekBarKcalVal.setProgress(Integer.parseInt(sharedPref.getString("saved_kcal_val", "128")));
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_cont"))
                        seekBarKcalCont.setProgress(Integer.parseInt(sharedPref.getString("saved_kcal_cont", "128")));
                    // Hue defaults to 0.
                    if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_hue"))
                        seekBarKcalHue.setProgress(Integer.parseInt(sharedPref.getString("saved_kcal_hue", "0")));
                }
            });
        }
    }

    /**
     * Shared handler for the red, green, blue and min bars. Any bar other than min rewrites the
     * whole RGB triple to the first existing node, in kcal_ctrl.0, fb0, sensorRGB order, while the
     * min bar writes only its own node.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekBar.getId() != R.id.kcal_min) {
            if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal"))
                mRootUtils.echo(getRGBString(), "/sys/devices/platform/kcal_ctrl.0/kcal");
            else if (mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal"))
                mRootUtils.echo(getRGBString(), "/sys/devices/virtual/graphics/fb0/kcal");
            else if (mRootUtils.doesFileExist("/sys/devices/13900000.dsim/lcd/panel/mdnie/sensorRGB"))
                mRootUtils.echo(getRGBString(), "/sys/devices/13900000.dsim/lcd/panel/mdnie/sensorRGB");
        } else {
            if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_min"))
                mRootUtils.echo(String.valueOf(progress), "/sys/devices/platform/kcal_ctrl.0/kcal_min");
            else if (mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal_min"))
                mRootUtils.echo(String.valueOf(progress), "/sys/devices/virtual/graphics/fb0/kcal_min");
        }
        // When a kcal_ctrl node exists, "1" is written to it after every change from these bars.
        if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_ctrl"))
            mRootUtils.echo("1", "/sys/devices/platform/kcal_ctrl.0/kcal_ctrl");
        // Raises any channel below the minimum up to it, e.g. min 40 with red 20 makes red 40.
        // That setProgress re-enters this method for red, which rewrites the triple with the
        // raised value; values that do not change fire no callback.
        if (mRootUtils.doesFileExist("/sys/devices/platform/kcal_ctrl.0/kcal_min")
                || mRootUtils.doesFileExist("/sys/devices/virtual/graphics/fb0/kcal_min")) {
            seekBarKcalRed.setProgress(seekBarKcalRed.getProgress() < seekBarKcalMin.getProgress() ? seekBarKcalMin.getProgress() : seekBarKcalRed.getProgress());
            seekBarKcalGreen.setProgress(seekBarKcalGreen.getProgress() < seekBarKcalMin.getProgress() ? seekBarKcalMin.getProgress() : seekBarKcalGreen.getProgress());
            seekBarKcalBlue.setProgress(seekBarKcalBlue.getProgress() < seekBarKcalMin.getProgress() ? seekBarKcalMin.getProgress() : seekBarKcalBlue.getProgress());
            // The min label is updated only here, because this method is the min bar's only
            // listener.
            if (seekBar.getId() == R.id.kcal_min)
                textViewKcalMinProgress.setText(String.valueOf(progress));
        }
        // The RGB labels are refreshed on every call, so values raised by the clamp show up too.
        textViewKcalRedProgress.setText(String.valueOf(seekBarKcalRed.getProgress()));
        textViewKcalGreenProgress.setText(String.valueOf(seekBarKcalGreen.getProgress()));
        textViewKcalBlueProgress.setText(String.valueOf(seekBarKcalBlue.getProgress()));
    }
    /**
     * On devices with the sensorRGB node, writes fixed values to three sibling nodes in the same
     * panel directory each time the user starts dragging an RGB or min bar.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (mRootUtils.doesFileExist("/sys/devices/13900000.dsim/lcd/panel/mdnie/sensorRGB")) {
            mRootUtils.echo("0", "/sys/devices/13900000.dsim/lcd/panel/mdnie/accessibility");
            mRootUtils.echo("4", "/sys/devices/13900000.dsim/lcd/panel/mdnie/mode");
            mRootUtils.echo("8", "/sys/devices/13900000.dsim/lcd/panel/mdnie/scenario");
        }
    }
    /**
     * After each drag on an RGB or min bar, stores the current triple under "screen_on_kcal". A
     * new editor is fetched here because onCreate's editor is local to that method.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        final SharedPreferences sharedPref = getSharedPreferences("ITEM", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("screen_on_kcal", getRGBString());
        editor.apply();
    }

    /**
     * Builds the "R G B" string from the three bars, e.g. "255 240 230", the same format that
     * split(" ") parses when loading and restoring.
     */
    public String getRGBString() {
        return String.valueOf(seekBarKcalRed.getProgress()) + " "
                + String.valueOf(seekBarKcalGreen.getProgress()) + " "
                + String.valueOf(seekBarKcalBlue.getProgress());
    }
}
