package org.sil.app.lib.common.analytics;

/*
 * Stand-in for the maker's analytics library (events sent to the outside analytics service).
 */
/**
 * Text, audio or a picture of a passage was shared.
 */
public class AnalyticsEventShareContent extends AnalyticsEventBase {
}
