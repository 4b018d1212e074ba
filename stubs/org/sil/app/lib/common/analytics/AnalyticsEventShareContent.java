package org.sil.app.lib.common.analytics;

/**
 * Text, audio or a picture of a passage was shared.
 */
public class AnalyticsEventShareContent extends AnalyticsEventBase {
}
