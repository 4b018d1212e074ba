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
}
