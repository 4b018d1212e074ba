/*
 * The ways a message can show the progress of its work.
 */
package app.caption;

/**
 * How a message shows the progress of its work: INDETERMINATE, busy without a measure.
 */
public enum ProgressType {
  INDETERMINATE
}
