/*
 * Hosts a ReaderView as a full-width dialog anchored to the top of the screen, with a height equal
 * to the screen height less an offset stored by initDialog. Creating the view wires its link
 * clicks to handleLink. Once the view exists, its background colour is read from the app settings
 * for getBodyClass and loadContent is called. onStart then sizes and places the window. Subclasses
 * fill in the page and the link handling, and may change the size, gravity and body style.
 */
package app.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.bible.BibleReader;
import app.config.BuildSettings;
import app.drawer.AppContext;
import app.util.LocalizationHelper;
import app.util.UnitUtils;
import app.views.ReaderView;

/**
 * A dialog showing a web page built by the app; links pressed in the page come to handleLink.
 */
public abstract class DialogBaseFragment extends DialogFragment implements FragmentIdHolder {
    /**
     * Set in onCreateView, and null before the view exists.
     */
    private ReaderView readerView;

    /**
     * The dialog keeps clear of the given height at the top of the screen (the status bar).
     */
    public static void initDialog(DialogBaseFragment fragment, int topOffset) {
        Bundle args = new Bundle();
        // Kept in the arguments so the offset survives the fragment being recreated.
        args.putInt("top-offset", topOffset);
        fragment.setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        readerView = ReaderView.create(getActivity(), this::handleLink);
        return readerView;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The colour comes from the app settings' background-color for the body class, with white
        // passed as the fallback.
        readerView.setBackgroundColor(UnitUtils.parseColor(
                getLibrary().getAppSettings().getTextFromSource(getBodyClass(), "background-color"), Color.WHITE));
        // Runs after the view and its background are set, so loadContent can rely on readerView.
        loadContent();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Size and gravity are set in onStart, once the dialog and its window exist.
        Window window = getDialog().getWindow();
        window.setLayout(getDialogWidth(), getDialogHeight());
        window.setGravity(getDialogGravity());
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Passes the cancel on to the no-argument hook that subclasses override.
        onCancel();
    }

    @Override
    public int getFragmentId() {
        return 0;
    }

    /**
     * Builds the page and loads it into the view.
     */
    protected void loadContent() {
    }

    protected void handleLink(String url) {
    }

    /**
     * Called when the user cancels the dialog (back or a touch outside).
     */
    protected void onCancel() {
    }

    /**
     * The style of the page's body; the dialog takes its background colour.
     */
    protected String getBodyClass() {
        return "body";
    }

    protected int getDialogGravity() {
        return Gravity.TOP;
    }

    protected int getDialogWidth() {
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    protected int getDialogHeight() {
        Bundle args = getArguments();
        // Without arguments the offset is 0 and the dialog takes the whole screen height. For
        // example, a 1920 px screen with an offset of 63 gives 1857.
        int topOffset = (args != null) ? args.getInt("top-offset") : 0;
        return UnitUtils.getScreenHeight(getActivity()) - topOffset;
    }

    /**
     * Whether the page offers sharing and typing a code; subclasses say so for their pages.
     */
    protected boolean allowsShare() {
        return true;
    }

    protected boolean allowsCodeEntry() {
        return true;
    }

    public ReaderView getReaderView() {
        return readerView;
    }

    protected BibleReader getLibrary() {
        // requireActivity throws when the fragment is not attached, unlike BaseFragment's lookup,
        // which gives null.
        return ((AppContext) requireActivity().getApplicationContext()).getBibleReader();
    }

    protected BuildSettings getBuildSettings() {
        return getLibrary();
    }

    protected String localize(String key) {
        return LocalizationHelper.INSTANCE.translate(key);
    }

    /**
     * Shows the message with an OK button; the listener is told when it closes.
     */
    protected void showMessage(String title, String message, final DialogListener listener) {
        // The OK button has no click listener of its own. Pressing it closes the dialog, and the
        // dismiss listener then calls onClosed.
        new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> listener.onClosed())
                .show();
    }
}
