package app.drawer;

/*
 * Stand-in for the outside analytics service: events are written to the log, not sent.
 */

import android.util.Log;

import org.sil.app.lib.common.analytics.AnalyticsEventAddUser;
import org.sil.app.lib.common.analytics.AnalyticsEventBase;
import org.sil.app.lib.common.analytics.AnalyticsEventRegisterUser;

public class Analytics {

    public void trackAddUser(AnalyticsEventAddUser event) {
        send(event);
    }

    public void trackRegisterUser(AnalyticsEventRegisterUser event) {
        send(event);
    }

    public void send(AnalyticsEventBase event) {
        Log.i("AB-Analytics", event.getClass().getSimpleName() + " " + event.getAttributes());
    }
}
