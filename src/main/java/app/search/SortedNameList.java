package app.search;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * A list of named values, kept sorted by name.
 */
public class SortedNameList extends ArrayList<NamedValue>
  {

  // Nothing to add.
  public SortedNameList()
    {
    }

  /**
   * Copy the content from the source list.
   */
  public SortedNameList (SortedNameList source)
    {
    copyFrom (source);
    }

  /**
   * Sort the list by name.
   */
  private void sortByName()
    {
    // Collections.sort is stable, so names with equal sort keys keep their insertion order.
    Collections.sort (this, new NameComparator());
    }

  /**
   * Append to the list a new entry with this name, then sort the list again.
   *
   * @param target the name of the new entry.
   */
  public void addName (String target)
    {
    add (new NamedValue (target));
    // Every add re-sorts the whole list.
    sortByName();
    }

  /**
   * Make an exact copy of another list.
   *
   * @param source an existing list.
   */
  public void copyFrom (SortedNameList source)
    {
    clear();
    for (NamedValue nameTag : source)
      {
      // Each entry is copied, so changing a value here leaves the source's entries unchanged.
      NamedValue newTag = new NamedValue (nameTag.getName());
      newTag.setValue (nameTag.getValue());
      add (newTag);
      }
    sortByName();
    }

  /**
   * Add the entries of another list whose names this list lacks, then sort the list again.
   *
   * @param source an existing list.
   */
  public void merge (SortedNameList source)
    {
    for (NamedValue nameTag : source)
      {
      if (!containsName (nameTag.getName()))
        {
        NamedValue newTag = new NamedValue (nameTag.getName());
        newTag.setValue (nameTag.getValue());
        add (newTag);
        }
      }
    sortByName();
    }

  /**
   * Return the name--not the value--of the last entry in the list.
   *
   * @return the name or <code>""</code> if the list is empty.
   */
  public String getLastName()
    {
    // After sorting, this is the name with the highest sort key.
    return (!isEmpty()) ? get (size() - 1).getName() : "";
    }

  /**
   * Check if this list contains an entry with the given name.
   *
   * @param findName a specific entry name to find.
   * @return <code>true</code> if the list contains this name.
   */
  public boolean containsName (String findName)
    {
    for (NamedValue entry : this)
      {
      if (entry.getName().equalsIgnoreCase (findName))
        return true;
      }
    return false;
    }

  /**
   * Remove this string found in the collection of names.  If the name is not found,
   * then nothing happens.
   *
   * @param target a name that must not appear in the list.
   */
  public void removeName (String target)
    {
    for (NamedValue nameTag : this)
      {
      if (nameTag.getName().equalsIgnoreCase (target))
        {
        remove (nameTag);
        // The loop stops right after removing, because continuing the for-each over the changed
        // list would throw ConcurrentModificationException. Only the first match, ignoring case,
        // is removed.
        break;
        }
      }
    }

  /**
   * Order {@link NamedValue}s by the sort key of their names.
   */
  public class NameComparator implements Comparator<NamedValue>
    {
    @Override
    public int compare (NamedValue named1, NamedValue named2)
      {
      int key1 = StringUtils.sortKey (named1.getName());
      int key2 = StringUtils.sortKey (named2.getName());
      // Keys are compared explicitly rather than by subtraction, which could overflow for large
      // keys of opposite sign.
      return (key1 > key2) ? 1 : ((key1 < key2) ? -1 : 0);
      }
    };
  }
