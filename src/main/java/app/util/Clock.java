/*
 * Gives the current time as a Date and turns a Date into a Calendar in the default time zone.
 */
package app.util;

import java.util.Calendar;
import java.util.Date;

public final class Clock {

  private Clock() {
  }

  public static Date now() {
    return new Date();
  }

  public static Calendar toCalendar(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    return calendar;
  }
}
