package re.codefi.savoca.kcal;

/**
 * Values shared across the app.
 */
public class Utils {

    /** The panel's highest RGB and min value: 256 on kcal_ctrl.0, 255 on fb0 and sensorRGB. */
    public static int KCAL_MAX = 256;
}
