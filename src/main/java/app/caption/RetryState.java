package app.caption;

public class RetryState
{
   private boolean enabled;
   private boolean hidden;
   private int     limit;
   private int     count;
   private String  name;
   private String  code;

   /**
    * Starts enabled, not hidden, with a count of zero. The limit stays 0, and name and code stay
    * null until set.
    */
   public RetryState()
   {
      enabled = true;
      hidden  = false;
      count   = 0;
   }

   public int getCount()
   {
      return count;
   }

   
   public int getLimit()
   {
      return limit;
   }

   
   public String getName()
   {
      return name;
   }

   
   public String getCode()
   {
      return code;
   }

   /**
    * Nothing in this class checks the count against the limit.
    */
   public void incrementCount()
   {
      count++;
   }

   
   public boolean isHidden()
   {
      return hidden;
   }

   
   public boolean isEnabled()
   {
      return enabled;
   }

   public void setHidden(boolean hidden)
   {
      this.hidden = hidden;
   }

   public void setEnabled(boolean enabled)
   {
      this.enabled = enabled;
   }

   public void setLimit(int limit)
   {
      this.limit = limit;
   }
   
   public void setName(String name)
   {
      this.name = name;
   }
   
   public void setCode(String code)
   {
      this.code = code;
   }
   
}
