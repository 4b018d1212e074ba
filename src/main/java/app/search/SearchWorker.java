package app.search;

import app.util.LocalizationHelper;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import app.bible.BibleReader;
import app.bible.Bible;
import app.bible.Book;
import app.bible.LinkTarget;
import app.bible.SearchResult;
import app.bible.Term;
import app.bible.Verse;

import app.caption.RetryState;

import app.render.HtmlRenderer;

import app.style.ContentKind;
import app.style.ElementTypeMap;

/**
 * Scan Bible text, looking for matches.
 */
public class SearchWorker
  {
  /**
   * Must be set through setApp before runSearch, which uses it at once.
   */
  private BibleReader app;
  private SearchCallback listener;
  private boolean cancelled = false;
  private Pattern searchPattern = null;
  private Pattern accentPattern = null;
  private int maxSnippetLength;
  private String sentenceDelimiters;
  private List<AccentReplacement> accentReplacements;

  /**
   * Construct a SearchWorker that reports to the given listener.
   *
   * @param listener the object receiving search status events.
   */
  public SearchWorker (SearchCallback listener)
    {
    this.listener = listener;
    }

  /**
   * Chop off this end of the provided text, up to the end of a sentence.  It is
   * expected that the string will be too long on either side of the matching text.
   *
   * @param text the text that needs to be brought under control.
   * @return the retained portion of the original string.
   */
  private String trimSnippet (String text)
    {
    int firstOffset = 0;
    int lastOffset = text.length();
    // Only text longer than maxSnippetLength is trimmed, and the result may still exceed it when
    // no delimiter lies near the match. The start is searched backward from the first highlight
    // marker and the end forward from the last one.
    if (text.length() > maxSnippetLength)
      {
      int matchStart = text.indexOf ("<b><u>");
      // 8 is the length of "</u></b>", so matchEnd is the index just past the last closing marker.
      int matchEnd = text.lastIndexOf ("</u></b>") + 8;
      for (int offset = matchStart; offset > 0; --offset)
        if (sentenceDelimiters.indexOf (text.charAt (offset)) >= 0)
          {
          // The leading delimiter belongs to the previous sentence and is dropped; at the end the
          // delimiter is kept.
          firstOffset = offset + 1;
          break;
          }
      for (int offset = matchEnd; offset < text.length(); ++offset)
        if (sentenceDelimiters.indexOf (text.charAt (offset)) >= 0)
          {
          lastOffset = offset + 1;
          break;
          }
      text = text.substring (firstOffset, lastOffset);
      }
    return text;
    }

  /**
   * Compile the add-on characters pattern.
   */
  private void compileAccentPattern()
    {
    String accentToRemove = app.getAppSettings().getSettingsMap().getString ("search-accents-to-remove");
    Pattern replacePattern = Pattern.compile ("(\\S|(?:\\\\u[0-9a-fA-F]{4}))>(\\S|(?:\\\\u[0-9a-fA-F]{4}))");
    Matcher accentMatcher = replacePattern.matcher (accentToRemove);
    accentReplacements = new ArrayList<AccentReplacement>();
    while (accentMatcher.find())
      {
      String from = unescapeAccent (accentMatcher.group (1));
      String to = unescapeAccent (accentMatcher.group (2));
      accentReplacements.add (new AccentReplacement (from, to));
      }
    Pattern removePattern = Pattern.compile ("(?<!>)\\\\u[0-9a-fA-F]{4}(?!>)");
    accentMatcher = removePattern.matcher (accentToRemove);
    StringBuilder accentChars = new StringBuilder();
    while (accentMatcher.find())
      accentChars.append (accentMatcher.group (0));
    // With no such escapes the class is not built, and accentPattern keeps its previous value,
    // which is null on the first run.
    if (StringUtils.hasText (accentChars.toString()))
      accentPattern = Pattern.compile ("[" + accentChars + "]");
    }

  /**
   * Turn a "\\uXXXX" item of the accent setting into its character; other text is returned as is.
   *
   * @param text a single character or a unicode escape from the setting.
   * @return the character that the text stands for.
   */
  private static String unescapeAccent (String text)
    {
    if (text.startsWith ("\\u"))
      return String.valueOf ((char) Integer.parseInt (text.substring (2), 16));
    return text;
    }

  /**
   * Set up the pattern matcher from the search settings.
   *
   * @param finder the structure which maintains the state of the search.
   * @return <code>true</code> if the search pattern is valid.
   */
  private boolean compileSearchPattern (RetryState finder)
    {
    LocalizationHelper localization = LocalizationHelper.INSTANCE;
    localization.register ("Search_Searching");
    localization.register ("Search_Number_Found");
    boolean valid = true;
    try
      {
      searchPattern = Pattern.compile (finder.getPattern(), finder.getPatternFlags());
      }
    catch (PatternSyntaxException exc)
      {
      // An invalid pattern makes runSearch return before any callback, and the accent settings are
      // then not read.
      valid = false;
      }

    if (valid)
      compileAccentPattern();

    return valid;
    }

  /**
   * Check if the user has stopped the search.
   *
   * @return <code>true</code> if this process must quit.
   */
  private boolean isCancelled()
    {
    return cancelled;
    }

  /**
   * Return a result with all the subject text's add-on characters removed or replaced.
   *
   * @param subject the subject text.
   * @return a copy with the accented characters removed.
   */
  private String removeAccents (String subject)
    {
    // Deletion runs before the replacements. Replacements apply in setting order, each on the
    // result of the one before.
    String result = subject;
    if (accentPattern != null)
      {
      Matcher accentMatcher = accentPattern.matcher (subject);
      result = accentMatcher.replaceAll ("");
      }
    if (accentReplacements != null)
      for (AccentReplacement pair : accentReplacements)
        result = result.replace (pair.from, pair.to);
    return result;
    }

  /**
   * Generate the rendered form of the verse.
   *
   * @param verse the verse to be rendered.
   * @param formatter the page formatter to use.
   * @return the string ready to be searched.
   */
  private String renderVerseText (Verse verse, HtmlRenderer formatter)
    {
    // The renderer calls apply innermost first: stripFootnotes on the raw text, stripAllMarkup last.
    return formatter.stripAllMarkup (formatter.stripGlossaryMarkup (formatter.stripCrossReferences (formatter.stripFootnotes (verse.getText()))));
    }

  /**
   * Read each chapter containing cross-referenced matches, and create result entries
   * as needed.
   */
  private void searchLocations (RetryState finder, HtmlRenderer formatter)
    {
    String xrefString = finder.getQuery();
    List<LinkTarget> extracted = formatter.findRefs (xrefString, app.getPrimaryBook(), true);
    for (LinkTarget extractedRef : extracted)
      {
      Bible bible = app.getPrimaryBook();
      Book book = bible.findBook (extractedRef.getBookCode());
      listener.onBookStart (bible, book);
      Term chapter = book.findPage (extractedRef.getChapter());
      // A reference to a missing chapter is skipped, although onBookStart has already been sent.
      if (chapter != null)
        {
        listener.onChapterStart (bible, book, chapter);
        // Only a reference without text is given the chapter text, and the reference object itself
        // is changed.
        if (!extractedRef.hasText())
          extractedRef.setText (chapter.getText());
        if (chapter.hasVerse (extractedRef.getFirstVerse()))
          {
          ArrayList<Verse> verses = app.getVersesInRange (chapter, extractedRef.getFirstVerse(), extractedRef.getFirstVerse());
          ElementTypeMap dataMap = app.getAppSettings().getElementTypeMap();
          StringBuilder verseText = new StringBuilder();
          for (Verse verse : verses)
            {
            EnumSet<ContentKind> kinds = dataMap.getKinds (verse.getMarker());
            // This is the same filter as in searchChapterVerses: headings, comments and
            // non-searchable verses never appear in a snippet.
            if (!kinds.contains (ContentKind.SECTION_HEADING) &&
                !kinds.contains (ContentKind.COMMENT) &&
                verse.isSearchable())
              verseText.append (formatter.normalizeSpacing (renderVerseText (verse, formatter)));
            }
          String snippet = trimSnippet (verseText.toString());
          SearchResult result = new SearchResult (extractedRef, snippet);
          listener.onResult (result);
          // Here each reference counts once, whatever the pattern finds in it.
          finder.incrementCount();
          }
        }
      }
    }

  /**
   * Read the text of the chapter being scanned and see if any of its lines match the search pattern.
   *
   * @param finder the structure which maintains the state of the search.
   * @param formatter the page formatter to use.
   * @param book the book being searched.
   * @param chapter the structure of the chapter being searched.
   */
  private void searchChapterVerses (RetryState finder, HtmlRenderer formatter, Book book, Term chapter)
    {
    ElementTypeMap dataMap = app.getAppSettings().getElementTypeMap();
    // A verse-number element sets the number for the elements after it; text before the first one
    // reports "".
    String verseNumber = "";
    for (Verse verse : chapter.getItems())
      {
      EnumSet<ContentKind> elemKinds = dataMap.getKinds (verse.getMarker());
      if (elemKinds.contains (ContentKind.VERSE_NUMBER))
        verseNumber = verse.getValue();
      if (!elemKinds.contains (ContentKind.SECTION_HEADING) &&
          !elemKinds.contains (ContentKind.COMMENT) &&
          verse.isSearchable())
        {
        String verseText = renderVerseText (verse, formatter);
        highlightAndEmit (verseText, finder, formatter, book, chapter, verseNumber);
        }
      if (isCancelled())
        break;
      }
    }

  /**
   * Read the text of the chapter being scanned and remove any HTML tags.  This creates a
   * simplified representation of the page that will be searched.
   *
   * @param finder the structure which maintains the state of the search.
   * @param book the book being searched.
   * @param chapter the chapter that will be formatted for searching.
   */
  private void searchHtmlChapter (RetryState finder, Book book, Term chapter)
    {
    String content = chapter.getText();
    // Only tags with a letters-only name and lowercase, double-quoted attributes are removed.
    // Anything else, such as "<br/>" or comments, stays in the searched text.
    Pattern htmlPattern = Pattern.compile ("</?([A-Za-z]*(\\s+[-a-z]+=\".*?\")*)>");
    Matcher htmlMatcher = htmlPattern.matcher (content);
    StringBuffer sb = new StringBuffer (content.length());
    while (htmlMatcher.find())
      {
      String code = htmlMatcher.group (0);
      // Discard everything up to and including </head>.
      if (code.equals ("</head>"))
        sb.setLength (0);
      htmlMatcher.appendReplacement (sb, "");
      }
    htmlMatcher.appendTail (sb);
    String chapterText = sb.toString();
    // HTML chapters get no list separator and no verse number.
    highlightAndEmit (chapterText, finder, null, book, chapter, "");
    }

  /**
   * Mark up the line to be searched, and report it as a SearchResult if it gets a match.
   *
   * @param subject the text to be searched.
   * @param finder the search term that might or might not be in the subject.
   * @param formatter the page formatter, or <code>null</code> if none is to be applied.
   * @param book the book being searched.
   * @param chapter the chapter being searched.
   * @param verse the verse being searched, or "" if this is not a chapter-verse Bible.
   */
  private void highlightAndEmit (String subject, RetryState finder, HtmlRenderer formatter, Book book, Term chapter, String verse)
    {
    StringBuffer sb = null;
    if (!finder.isMatchAccents())
      subject = removeAccents (subject);
    Matcher searchMatcher = searchPattern.matcher (subject);
    while (searchMatcher.find())
      {
      if (sb == null)
        sb = new StringBuffer (subject.length());
      String marked;
      // With isEnabled() the pattern needs at least three groups. Groups 1 and 3 are context kept
      // outside the markers and group 2 is highlighted; otherwise group 1 is highlighted. A
      // missing group makes group() throw IndexOutOfBoundsException.
      if (finder.isWholeWords())
        marked = searchMatcher.group (1) + "<b><u>" + searchMatcher.group (2) + "</u></b>" + searchMatcher.group (3);
      else
        marked = "<b><u>" + searchMatcher.group (1) + "</u></b>";
      // Quoting keeps '$' and '\' in the verse text literal for appendReplacement.
      String replacement = Matcher.quoteReplacement (marked);
      searchMatcher.appendReplacement (sb, replacement);
      // Every hit is counted, so a verse with three hits adds 3 to the count yet emits only one
      // result.
      finder.incrementCount();
      }
    if (sb != null)
      {
      searchMatcher.appendTail (sb);
      String snippet = sb.toString();
      if (formatter != null)
        snippet = formatter.normalizeSpacing (snippet);
      snippet = trimSnippet (snippet);
      LinkTarget result = new LinkTarget (book.getBookId(), chapter.getNumber(), verse);
      SearchResult searchResult = new SearchResult (result, snippet);
      listener.onResult (searchResult);
      }
    }

  /**
   * Look for the words specified in the search: first in the cross-referenced
   * locations, then in every chapter of every book of the primary Bible.
   */
  public void runSearch()
    {
    RetryState finder = app.getSearchOptions();
    if (!compileSearchPattern (finder))
      return;
    HtmlRenderer formatter = listener.getFormatter();
    // These are set on every run before searchLocations, since trimSnippet reads both.
    maxSnippetLength = 100;
    sentenceDelimiters = ".?!";
    searchLocations (finder, formatter);
    Bible bible = app.getPrimaryBook();
    for (Book book : bible.getBooks())
      {
      // A null result is sent before each book.
      listener.onResult (null);
      boolean flush = false;
      // Only books that had no content at the start are cleared afterwards; books already loaded
      // keep theirs.
      if (!book.hasContent())
        {
        listener.onBookStart (bible, book);
        flush = true;
        }
      // Cancellation is checked only before each chapter and after each verse. The book loop keeps
      // going, so later books still get the null marker, onBookStart when unloaded, and clear().
      for (int chOfs = 0; !isCancelled() && chOfs < book.getPages().size(); ++chOfs)
        {
        Term chapter = book.getPages().get (chOfs);
        listener.onChapterStart (bible, book, chapter);
        if (chapter.isHtml())
          searchHtmlChapter (finder, book, chapter);
        else
          searchChapterVerses (finder, formatter, book, chapter);
        }
      if (flush)
        book.clear();
      }
    }

  /**
   * Set the reference to the Bible to search.
   *
   * @param app the reader's main instance.
   */
  public void setApp (BibleReader app)
    {
    this.app = app;
    }

  /**
   * Manage the state of work to obtain search results.
   *
   * @param cancel <code>true</code> to stop the search.
   */
  public void setCancelled (boolean cancel)
    {
    cancelled = cancel;
    }


  /**
   * Pair up a character to be accent-stripped with its base character.  Also
   * allows ligatures to be replaced by their character sets.
   */
  protected class AccentReplacement
    {
    /**
     * Taken from the setting with unicode escapes turned into characters; removeAccents replaces
     * this exact text.
     */
    String from;
    String to;

    /**
     * Construct a new pair of characters.
     *
     * @param from the unwanted accent character.
     * @param to its base character, or two base characters.
     */
    AccentReplacement (String from, String to)
      {
      this.from = from;
      this.to = to;
      }
    }
  }
