package org.sil.app.lib.common.analytics;

/*
 * Stand-in for the maker's analytics library (events sent to the outside analytics service).
 */
/**
 * An admin added a user.
 */
public class AnalyticsEventAddUser extends AnalyticsEventBase {
}
