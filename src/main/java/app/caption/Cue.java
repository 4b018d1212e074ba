/*
 * Holds a span of text as a value with a start index and a length, plus a list of child items that
 * is only created when first asked for.
 */
package app.caption;

import app.video.ChildList;
import app.util.StringUtils;

public class Cue
{
   private String value;
   private ChildList children;
   private int startIndex;
   private int length;
      
   public Cue() {}
   
   public Cue(String value, int startIndex, int length)
   {
      this.setValue(value);
      this.startIndex = startIndex;
      this.length     = length;
   }
   
   /**
    * Sets the value to empty text rather than null and leaves any children in place.
    */
   public void reset()
   {
      value      = "";
      startIndex = 0;
      length     = 0;
   }
   
   public String getValue()
   {
      return value;
   }

   
   public int getLength()
   {
      return length;
   }

   
   /**
    * Creates the list on first call. hasChildren does not create it and stays false while the list
    * is missing or empty.
    */
   public ChildList getChildren()
   {
      if (children == null) {
         children = new ChildList();
      }      
      return children;
   }

   
   public int getStartIndex()
   {
      return startIndex;
   }

   
   public boolean hasValue() 
   { 
      return StringUtils.hasText(value); 
   }
   
   public boolean hasChildren() 
   { 
      return (children != null) && !children.isEmpty(); 
   }
   
   public void setValue(String value)
   {
      this.value = value;
   }
   
   
   public void setLength(int length)
   {
      this.length = length;
   }

   
   public void setStartIndex(int startIndex)
   {
      this.startIndex = startIndex;
   }

   
}
