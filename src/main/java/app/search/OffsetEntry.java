/*
 * Immutable pair of a name and an int offset, both fixed by the constructor and only read through
 * getters.
 */
package app.search;

/**
 * A name with the position where it stands.
 */
public class OffsetEntry
  {
  private final String name;
  private final int offset;

  public OffsetEntry (String name, int offset)
    {
    this.name = name;
    this.offset = offset;
    }

  public String getName()
    {
    return name;
    }

  public int getOffset()
    {
    return offset;
    }
  }
