/*
 * Holds a Context so that RootUtils can show its failure messages as short toasts.
 */
package re.codefi.savoca.kcal;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts on the given context.
 */
public class SendToast {

    private final Context mContext;

    public SendToast(Context context) {
        mContext = context;
    }

    public void quick(String text) {
        Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
    }
}
