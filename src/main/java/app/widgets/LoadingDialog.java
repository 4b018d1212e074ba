/*
 * Wraps a Dialog that holds only a ProgressBar. create shows it at once, so the caller must keep
 * the returned object to call dismiss later.
 */
package app.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

/**
 * A spinner shown over the screen while something loads.
 */
public class LoadingDialog {
    private final Dialog dialog;

    private LoadingDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Shows the spinner at once.
     */
    public static LoadingDialog create(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        // The spinner can't be cancelled, so neither back nor a tap outside closes it; only
        // dismiss does.
        dialog.setCancelable(false);
        dialog.show();
        return new LoadingDialog(dialog);
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
