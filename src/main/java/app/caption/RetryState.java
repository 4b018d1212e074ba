/*
 * Carries the settings and progress of a text search: the whole-word and accent-matching switches,
 * pattern flags, a pattern, a query, and a counter that only incrementCount changes.
 */
package app.caption;

public class RetryState
{
   private boolean wholeWords;
   private boolean matchAccents;
   private int     patternFlags;
   private int     count;
   private String  pattern;
   private String  query;

   /**
    * Starts with whole words, not matching accents, with a count of zero. The pattern flags stay
    * 0, and pattern and query stay null until set.
    */
   public RetryState()
   {
      wholeWords   = true;
      matchAccents = false;
      count   = 0;
   }

   public int getCount()
   {
      return count;
   }

   
   public int getPatternFlags()
   {
      return patternFlags;
   }

   
   public String getPattern()
   {
      return pattern;
   }

   
   public String getQuery()
   {
      return query;
   }

   /**
    * Nothing here lowers or resets the count, so it keeps rising for the object's life; a new
    * instance starts again at zero.
    */
   public void incrementCount()
   {
      count++;
   }

   
   public boolean isMatchAccents()
   {
      return matchAccents;
   }

   
   public boolean isWholeWords()
   {
      return wholeWords;
   }

   public void setMatchAccents(boolean matchAccents)
   {
      this.matchAccents = matchAccents;
   }

   public void setWholeWords(boolean wholeWords)
   {
      this.wholeWords = wholeWords;
   }

   public void setPatternFlags(int patternFlags)
   {
      this.patternFlags = patternFlags;
   }
   
   /**
    * Pattern and query are stored separately, so setting one never updates the other.
    */
   public void setPattern(String pattern)
   {
      this.pattern = pattern;
   }
   
   public void setQuery(String query)
   {
      this.query = query;
   }
   
}
