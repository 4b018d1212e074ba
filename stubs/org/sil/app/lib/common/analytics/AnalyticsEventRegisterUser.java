package org.sil.app.lib.common.analytics;

/**
 * A user registered.
 */
public class AnalyticsEventRegisterUser extends AnalyticsEventBase {
}
