/*
 * Shows a plain spinner in an AlertDialog as soon as create is called; the caller keeps the
 * returned fragment in order to dismiss it later.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * A busy indicator shown over the screen while it loads.
 */
public class ProgressDialog extends DialogFragment {

    /**
     * Shows a new progress dialog over the activity.
     */
    public static ProgressDialog create(Context context) {
        ProgressDialog dialog = new ProgressDialog();
        // Not cancelable, so back or an outside touch does not close it.
        dialog.setCancelable(false);
        // The context must be a FragmentActivity; the dialog is added under the tag
        // Fragment-Progress.
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), "Fragment-Progress");
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setView(new ProgressBar(requireActivity()))
                .create();
    }
}
