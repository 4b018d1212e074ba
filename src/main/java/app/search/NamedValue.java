package app.search;

import app.util.StringUtils;

/**
 * The name and value of an item are stored together.
 */
public class NamedValue
  {
  // Text used for reference.
  private String name;
  // String to be stored and used for its content.
  private String value;

  /**
   * Construct this object with its name.
   *
   * @param name the reference name.
   */
  public NamedValue (String name)
    {
    // The value stays null until setValue is called, so getValue may return null.
    this.name = name;
    }

  /**
   * Access the reference name.
   *
   * @return the name.
   */
  public String getName()
    {
    return name;
    }

  /**
   * Access the current value of this object.
   *
   * @return the value.
   */
  public String getValue()
    {
    return value;
    }

  /**
   * Check if this object has a value greater than zero length.
   *
   * @return <code>true</code> if the value has an string with at least one character.
   */
  public boolean hasValue()
    {
    return StringUtils.hasText (value);
    }
  /**
   * Set a new string for this object.
   *
   * @param value the new string for the value tag.
   */
  public void setValue (String value)
    {
    // No check is made here; null or empty text is stored as given.
    this.value = value;
    }
  }
