package org.sil.app.lib.common.analytics;

/**
 * An admin added a user.
 */
public class AnalyticsEventAddUser extends AnalyticsEventBase {
}
