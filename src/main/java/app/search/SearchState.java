package app.search;

import java.util.ArrayList;
import java.util.List;

import app.bible.LinkTarget;

/**
 * Keep track of the search conditions.
 */
public class SearchState
  {
  private List<String> words = new ArrayList<String>();
  /**
   * Defaults to false until setWholeWord is called, like searchAll.
   */
  private boolean wholeWord;
  private boolean searchAll = false;

  /** Matching Bible locations. */
  private List<LinkTarget> results = new ArrayList<LinkTarget>();

  public SearchState()
    {
    // Nothing special.
    }

  /**
   * Append this location to the result list.
   *
   * @param result a new matching location.
   */
  public void addResult (LinkTarget result)
    {
    results.add (result);
    }

  /**
   * Access the list of search results.
   *
   * @return the result list.
   */
  public List<LinkTarget> getResults ()
    {
    // The live list is returned, so the caller and addResult work on one and the same list.
    return results;
    }

  /**
   * Access the list of words to search.
   *
   * @return the words.
   */
  public List<String> getWords ()
    {
    // This is also the live list: words are added through it, and hasWords reports on it directly.
    return words;
    }

  /**
   * Check if there is anything to search for.
   *
   * @return <code>true</code> if searchable words.
   */
  public boolean hasWords ()
    {
    return !words.isEmpty();
    }

  /**
   * Return the option to match only complete words.
   *
   * @return the option.
   */
  public boolean isWholeWord()
    {
    return wholeWord;
    }

  /**
   * Return whether to search the entire Bible.
   *
   * @return <code>true</code> if the whole thing needs to be searched.
   */
  public boolean isSearchAll()
    {
    return searchAll;
    }

  /**
   * Determine if complete words must be matched, or partial words allowed.
   *
   * @param wholeWord <code>true</code> for whole words only.
   */
  public void setWholeWord (boolean wholeWord)
    {
    this.wholeWord = wholeWord;
    }

  /**
   * Specify if the whole Bible must be searched.
   *
   * @param searchAll <code>true</code> to search the whole thing.
   */
  public void setSearchAll (boolean searchAll)
    {
    this.searchAll = searchAll;
    }
  }
