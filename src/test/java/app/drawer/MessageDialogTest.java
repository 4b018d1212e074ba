package app.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import app.caption.DialogButton;
import app.reader.Launch;
import app.reader.MainActivity;
import app.ui.MessageData;
import app.ui.MessageDialog;
import app.ui.DialogListener;

/**
 * The app's message dialog with the buttons and listener it is given, and its progress; the
 * progress dialog. (The plain message with its OK callback is in AccessGateTest and TrialPeriodTest.)
 */
@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    /**
     * Starts the app with the library loaded at once (the background loading runs in place).
     */
    private static MainActivity start() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Launch.start().get();
    }

    private static AlertDialog shown(MainActivity app) {
        app.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) app.getMessageFragment().getDialog();
    }

    @Test
    public void aMessageWithButtonsTellsItsListenerAndShowsProgress() {
        MainActivity app = start();
        List<String> heard = new ArrayList<>();
        MessageData data = new MessageData("", "Sign out?");
        data.setButtons(EnumSet.of(DialogButton.CANCEL, DialogButton.SIGN_OUT));
        data.setListener(new DialogListener() {
            @Override
            public void onButtonClicked(MessageDialog dialog, DialogButton button) {
                heard.add(button.getLabel());
            }

            @Override
            public void onClosed() {
                heard.add("closed");
            }
        });
        app.showMessageDirect(data);
        AlertDialog dialog = shown(app);
        app.setMessageProgress(40);
        ProgressBar bar = (ProgressBar) dialog.findViewById(android.R.id.progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        assertEquals("Sign out", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("sign-out", "closed"), heard);
        assertFalse(app.hasMessageDialog());
    }

    /**
     * The activity is made anew (a change of configuration that it does not handle itself) while a
     * message shows: the message made anew has nothing to show, and closes.
     */
    @Test
    public void aMessageClosesWhenTheActivityIsMadeAnew() {
        ActivityController<MainActivity> controller = Launch.start();
        controller.get().showMessageSimple("Saved");
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        MainActivity app = controller.get();
        app.getSupportFragmentManager().executePendingTransactions();
        assertFalse(app.hasMessageDialog());
    }

    @Test
    public void theProgressDialogShowsUntilDismissed() {
        MainActivity app = start();
        app.createProgressDialog();
        app.getSupportFragmentManager().executePendingTransactions();
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("Fragment-Progress").isAdded());
        app.dismissProgressDialog();
        app.getSupportFragmentManager().executePendingTransactions();
        assertNull(app.getSupportFragmentManager().findFragmentByTag("Fragment-Progress"));
    }
}
