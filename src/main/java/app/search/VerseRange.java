/*
 * Mutable holder of a scroll position: the top flag, a start and an end verse id, and a percent.
 * Values are set through setters after either constructor. The no-argument constructor leaves them
 * false, null, null and 0, and the one-argument constructor sets only the start id. matches
 * compares all four fields.
 */
package app.search;

import java.util.Objects;

/**
 * A scroll position of a page, as another pane can take it: the top of the page, or a place
 * between the start verse and the end verse, given as the percent of that distance left above the
 * end verse.
 */
public class VerseRange
  {
  private boolean top = false;
  private String startId = null;
  private String endId = null;
  private int percent = 0;

  public VerseRange()
    {
    // nothing additional to do
    }

  /**
   * The position of the start of a verse.
   */
  public VerseRange (String startId)
    {
    this.startId = startId;
    }

  public boolean isTop()
    {
    return top;
    }

  public void setTop (boolean top)
    {
    this.top = top;
    }

  public String getStartId()
    {
    return startId;
    }

  public void setStartId (String startId)
    {
    this.startId = startId;
    }

  public String getEndId()
    {
    return endId;
    }

  public void setEndId (String endId)
    {
    this.endId = endId;
    }

  public int getPercent()
    {
    return percent;
    }

  public void setPercent (int percent)
    {
    this.percent = percent;
    }

  /**
   * The same scroll position as the other one: the same top flag, verses and percent.
   */
  public boolean matches (VerseRange target)
    {
    // target must not be null, as its getters are called directly. Objects.equals lets two null
    // ids count as equal, e.g. two fresh instances match.
    return top == target.isTop() && Objects.equals (startId, target.getStartId())
        && Objects.equals (endId, target.getEndId()) && percent == target.getPercent();
    }
  }
