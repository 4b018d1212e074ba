/*
 * Holds the expiry settings and decides whether the app has expired. The type chooses the rule: a
 * fixed date or a number of days from a start moment. The other settings say whether expiry blocks
 * the app and what message it shows.
 */
package app.caption;

import java.util.Calendar;

/**
 * When the app expires, what it shows then, and whether it stops.
 */
public class TrialPolicy {
  private ExpiryType type;
  private boolean stopOnExpiry;
  private Calendar date;
  private int days;
  private String message = "";

  public void setType(ExpiryType type) {
    this.type = type;
  }

  public void setStopOnExpiry(boolean stopOnExpiry) {
    this.stopOnExpiry = stopOnExpiry;
  }

  public void setDate(Calendar date) {
    this.date = date;
  }

  public void setDays(int days) {
    this.days = days;
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  /**
   * Whether the app stops once the trial is over.
   */
  public boolean isBlocking() {
    return stopOnExpiry;
  }

  /**
   * A trial is set when the expiry goes by a date or by a number of days.
   */
  public boolean isEnabled() {
    // A null type or NONE counts as no trial.
    return type == ExpiryType.DATE || type == ExpiryType.DAYS;
  }

  /**
   * By date, the trial is over after the expiry date; by days, once that many days have passed
   * since the start.
   */
  public boolean isExpired(Calendar start, Calendar now) {
    boolean expired = false;
    // With DATE, a null date never expires, and "now" must be strictly after the date.
    if (type == ExpiryType.DATE) {
      expired = date != null && now.after(date);
    } else if (type == ExpiryType.DAYS) {
      // Works on a clone so the caller's start is not moved.
      Calendar end = (Calendar) start.clone();
      // For example, 30 days from a start at noon gives an end at noon 30 days later.
      end.add(Calendar.DAY_OF_MONTH, days);
      // Expired at the exact end moment as well, since that moment is not before the end. With
      // NONE or a null type, expired stays false.
      expired = !now.before(end);
    }
    return expired;
  }
}
