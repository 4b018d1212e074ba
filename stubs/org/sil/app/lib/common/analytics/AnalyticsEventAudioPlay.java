package org.sil.app.lib.common.analytics;

/*
 * Stand-in for the maker's analytics library (events sent to the outside analytics service).
 */
/**
 * Audio of a page began to play.
 */
public class AnalyticsEventAudioPlay extends AnalyticsEventBase {
}
