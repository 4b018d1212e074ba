package org.sil.app.lib.common.analytics;

/*
 * Stand-in for the maker's analytics library (events sent to the outside analytics service).
 */
/**
 * How long audio of a page played.
 */
public class AnalyticsEventAudioDuration extends AnalyticsEventBase {
}
