package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import app.caption.DialogButton;
import app.caption.ProgressType;
import app.util.LocalizationHelper;

/**
 * A message with a title, up to three buttons and a progress bar that shows once progress is set;
 * its listener hears when it is shown, which button was pressed and when it closes.
 */
public class MessageDialog extends DialogFragment {
    private MessageData data;
    private ProgressBar progressBar;
    private int progress = -1;

    public static MessageDialog newInstance(MessageData data) {
        MessageDialog dialog = new MessageDialog();
        dialog.data = data;
        return dialog;
    }

    /**
     * The button's text in the interface language, under the key "Button_" and its label, such as
     * "Button_OK" or "Button_Sign_Out".
     */
    private static String getButtonText(DialogButton button) {
        StringBuilder key = new StringBuilder("Button");
        for (String word : button.getLabel().split("-")) {
            key.append('_').append(button == DialogButton.OK ? "OK"
                    : Character.toUpperCase(word.charAt(0)) + word.substring(1));
        }
        return LocalizationHelper.INSTANCE.translate(key.toString());
    }

    public void setProgress(int progress) {
        this.progress = progress;
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(progress);
        }
    }

    private DialogListener getListener() {
        return data.getListener() != null ? data.getListener() : new DialogListener() { };
    }

    /**
     * A message that the system makes anew with its activity has no data and no listener: it
     * closes instead of showing.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (data == null) {
            setShowsDialog(false);
            dismissAllowingStateLoss();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        if (data.hasTitle()) {
            builder.setTitle(data.getTitle());
        }
        builder.setMessage(data.getMessage());
        progressBar = new ProgressBar(requireActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setId(android.R.id.progress);
        progressBar.setMax(100);
        progressBar.setVisibility(View.GONE);
        if (data.hasCheckbox()) {
            // A box under the message, such as "don't ask again"; its listener hears it as item 0.
            LinearLayout layout = new LinearLayout(requireActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.addView(progressBar);
            CheckBox checkBox = new CheckBox(requireActivity());
            checkBox.setText(data.getCheckboxText());
            checkBox.setOnCheckedChangeListener((box, checked) -> getListener().onOptionChanged(this, 0, checked));
            layout.addView(checkBox);
            builder.setView(layout);
        } else {
            builder.setView(progressBar);
        }
        if (progress >= 0) {
            setProgress(progress);
        }
        if (data.getProgressType() == ProgressType.INDETERMINATE) {
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.VISIBLE);
        }

        // The buttons go in their set's order to the positive, negative and neutral places.
        final List<DialogButton> buttons = new ArrayList<>(data.getButtons());
        int[] places = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL};
        DialogInterface.OnClickListener click = (dialogInterface, which) -> {
            for (int i = 0; i < buttons.size() && i < places.length; i++) {
                if (places[i] == which) {
                    getListener().onButtonClicked(this, buttons.get(i));
                }
            }
        };
        for (int i = 0; i < buttons.size() && i < places.length; i++) {
            String text = getButtonText(buttons.get(i));
            if (i == 0) {
                builder.setPositiveButton(text, click);
            } else if (i == 1) {
                builder.setNegativeButton(text, click);
            } else {
                builder.setNeutralButton(text, click);
            }
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(shown -> getListener().onShown(this,
                getResources().getDisplayMetrics().widthPixels,
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE));
        return dialog;
    }

    /**
     * Back closes a message with OK alone as OK does: its listener hears OK (a trial's expiry or
     * a refusal then closes the app either way).
     */
    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (data.getButtons().equals(EnumSet.of(DialogButton.OK))) {
            getListener().onButtonClicked(this, DialogButton.OK);
        }
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        getListener().onClosed();
    }
}
