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

import app.caption.DialogButton;
import app.caption.LockMode;
import app.ui.MessageData;
import app.ui.MessageDialog;
import app.ui.DialogListener;

@RunWith(RobolectricTestRunner.class)
public class MessageDialogTest {

    private static AlertDialog shown(DrawerHost host) {
        host.getSupportFragmentManager().executePendingTransactions();
        return (AlertDialog) host.getMessageFragment().getDialog();
    }

    @Test
    public void aMessageWithButtonsTellsItsCallbackAndShowsProgress() {
        DrawerHost host = DrawerHost.start(LockMode.ANY_DEVICE);
        List<String> heard = new ArrayList<>();
        host.showMessageWithCallback("Title", "Text", () -> heard.add("done"), false);
        AlertDialog dialog = shown(host);
        assertEquals("Button_OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("done"), heard);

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
        host.showMessageDirect(data);
        dialog = shown(host);
        host.setMessageProgress(40);
        ProgressBar bar = (ProgressBar) dialog.findViewById(android.R.id.progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        assertEquals("Button_Sign_Out", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("done", "sign-out", "closed"), heard);
        assertFalse(host.hasMessageDialog());
    }

    @Test
    public void theProgressDialogShowsUntilDismissed() {
        DrawerHost host = DrawerHost.start(LockMode.ANY_DEVICE);
        host.createProgressDialog();
        host.getSupportFragmentManager().executePendingTransactions();
        assertTrue(host.getSupportFragmentManager().findFragmentByTag("Fragment-Progress").isAdded());
        host.dismissProgressDialog();
        host.getSupportFragmentManager().executePendingTransactions();
        assertNull(host.getSupportFragmentManager().findFragmentByTag("Fragment-Progress"));
    }
}
