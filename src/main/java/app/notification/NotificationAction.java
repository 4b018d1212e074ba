/*
 * Holds one notification button: its label and the string extras that NotificationFactory puts on
 * the intent the button launches.
 */
package app.notification;

import java.util.Map;

public class NotificationAction {
    private final String name;
    private Map<String, String> extras;

    public NotificationAction(String name, Map<String, String> extras) {
        this.name = name;
        this.extras = extras;
    }

    public String getName() {
        return this.name;
    }

    public Map<String, String> getExtras() {
        return this.extras;
    }
}
