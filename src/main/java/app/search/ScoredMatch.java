package app.search;

/**
 * A match with a title, a subtitle and a percentage score, which can be
 * enabled or disabled.
 */
public class ScoredMatch
  {
  // A text that depicts the match best.
  private String title;
  // Supplementary text.
  private String subtitle;
  // The relative match value, expressed as a percentage.
  private int score;
  // Whether the item is available.
  private boolean enabled = true;

  public ScoredMatch()
    {
    }

  /**
   * Construct a disabled match with this title, an empty subtitle and a score of zero.
   */
  public ScoredMatch (String title)
    {
    // This constructor makes a disabled match, whereas the no-argument one leaves the match
    // enabled with a null title and subtitle.
    this.subtitle = "";
    this.title = title;
    this.score = 0;
    enabled = false;
    }

  /**
   * Check if this match has the same score, title and subtitle as another.
   * A <code>null</code> title or subtitle in this match is not compared.
   *
   * @param target a match as similar as possible to the values to be found.
   * @return <code>true</code> if everything matches.
   */
  public boolean matches (ScoredMatch target)
    {
    // Only this object's null title or subtitle acts as a wildcard; a non-null value compared with
    // a null in the target gives false. The score must always be equal, and a null target throws
    // NullPointerException.
    boolean result = score == target.getScore();
    if (result && title != null)
      result = title.equals (target.getTitle());
    if (result && subtitle != null)
      result = subtitle.equals (target.getSubtitle());
    return result;
    }

  /**
   * Return the display text of this match.
   *
   * @return the title.
   */
  public String getTitle()
    {
    return title;
    }

  /**
   * Return the text supplementing the title.
   *
   * @return the subtitle.
   */
  public String getSubtitle()
    {
    return subtitle;
    }

  /**
   * Return the score for this match.
   *
   * @return the score.
   */
  public int getScore()
    {
    return score;
    }

  /**
   * Indicate whether this match is enabled.
   *
   * @return <code>true</code> if this match is available.
   */
  public boolean isEnabled()
    {
    return enabled;
    }

  /**
   * Set the title for the displayed match text.
   *
   * @param title the title.
   */
  public void setTitle (String title)
    {
    this.title = title;
    }

  /**
   * Control the enabling of this match.
   *
   * @param enable <code>true</code> to make this match available.
   */
  public void setEnabled (boolean enable)
    {
    this.enabled = enable;
    }

  /**
   * Specify additional text to be displayed with this match.
   *
   * @param subtitle the subtitle.
   */
  public void setSubtitle (String subtitle)
    {
    this.subtitle = subtitle;
    }

  /**
   * Establish a basis for selecting the best possible item.  Higher
   * numbers are more likely choices.
   *
   * @param score the score.
   */
  public void setScore (int score)
    {
    this.score = score;
    }

  /**
   * Show this match in a easy-to-read format.
   */
  @Override
  public String toString()
    {
    // Null parts are left out, but an empty subtitle is not, so the title-only constructor with
    // title "Alpha" gives "Alpha, , 0%".
    String result = "";
    if (title != null)
      result = title + ", ";
    if (subtitle != null)
      result += subtitle + ", ";
    result += Integer.toString (score) + "%";
    return result;
    }
  }
