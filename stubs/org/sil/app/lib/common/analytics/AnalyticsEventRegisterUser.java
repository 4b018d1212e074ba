package org.sil.app.lib.common.analytics;

/*
 * Stand-in for the maker's analytics library (events sent to the outside analytics service).
 */
/**
 * A user registered.
 */
public class AnalyticsEventRegisterUser extends AnalyticsEventBase {
}
