package app.reader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The daily reminder's alarm, set by NotificationHelper.refresh: it posts the reminder.
 */
public class ReminderReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ReaderApp app = (ReaderApp) context.getApplicationContext();
        new NotificationHelper(app, app.getBibleReader()).display();
    }
}
