package app.search;

import app.util.StringUtils;

import java.util.ArrayList;

/**
 * A list of named entries, each with its offset.
 */
public class OffsetList extends ArrayList<OffsetEntry>
  {
  public OffsetList()
    {
    // nothing additional to do
    }

  /**
   * Add this entry to the list.
   *
   * @param label the entry label.
   * @param offset the absolute position of this entry.
   */
  public void addEntry (String label, int offset)
    {
    add (new OffsetEntry (label, offset));
    }

  /**
   * Given an offset, find the name following it, possibly requiring it to start with a letter.
   *
   * @param offset reference datum.
   * @param alphaOnly true to only find entries starting with a letter.  Symbols and other
   *   characters, including numbers, are disregarded.
   * @return the name of the entry found, or <code>null</code> if there is no more entries.
   */
  public String findNameAfter (final int offset, boolean alphaOnly)
    {
    for (OffsetEntry entry : this)
      {
      // Strictly greater, so an entry exactly at the offset is skipped, and the first qualifying
      // entry in list order wins.
      if (entry.getOffset() > offset)
        if (!alphaOnly || StringUtils.startsWithLetter (entry.getName()))
          return entry.getName();
      }
    return null;
    }

  /**
   * Find the offset of the entry with the given name.
   *
   * @param findName a specific entry name to find.
   * @return the offset of the last entry with this name, or -1 if there is none.
   */
  public int offsetOf (String findName)
    {
    int offset = -1;
    // There is no early exit, so when a name repeats (ignoring case) the last entry's offset is
    // returned.
    for (OffsetEntry entry : this)
      {
      if (entry.getName().equalsIgnoreCase (findName))
        offset = entry.getOffset();
      }
    return offset;
    }

  /**
   * Get the highest offset that is not greater than the target offset.
   *
   * @param targetOffset the offset to compare against.
   * @return the highest offset that is not greater than the target offset.  If none is found,
   *   then zero is returned.
   */
  public int floorOffset (final int targetOffset)
    {
    int floorOffset = 0;
    for (OffsetEntry entry : this)
      {
      // Stops at the first entry past the target, so the answer is right only when entries were
      // added in ascending offset order. With offsets 10, 40, 90 and target 50 the result is 40.
      // With target 5, or an empty list, it is 0, which looks the same as an entry at offset 0.
      if (entry.getOffset() > targetOffset)
        break;
      floorOffset = entry.getOffset();
      }
    return floorOffset;
    }

  /**
   * Check if this list contains an entry with the given name.
   *
   * @param name a specific entry name to find.
   * @return <code>true</code> if and only if the list contains this name.
   */
  public boolean containsName (String name)
    {
    for (OffsetEntry entry : this)
      {
      if (entry.getName().equalsIgnoreCase (name))
        return true;
      }
    return false;
    }
  }
