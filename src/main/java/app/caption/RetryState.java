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

   
   public int getLimit()
   {
      return patternFlags;
   }

   
   public String getName()
   {
      return pattern;
   }

   
   public String getCode()
   {
      return query;
   }

   public void incrementCount()
   {
      count++;
   }

   
   public boolean isHidden()
   {
      return matchAccents;
   }

   
   public boolean isEnabled()
   {
      return wholeWords;
   }

   public void setHidden(boolean matchAccents)
   {
      this.matchAccents = matchAccents;
   }

   public void setEnabled(boolean wholeWords)
   {
      this.wholeWords = wholeWords;
   }

   public void setLimit(int patternFlags)
   {
      this.patternFlags = patternFlags;
   }
   
   public void setName(String pattern)
   {
      this.pattern = pattern;
   }
   
   public void setCode(String query)
   {
      this.query = query;
   }
   
}
