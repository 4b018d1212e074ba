/*
 * Lists the text direction choices: fixed left-to-right, fixed right-to-left, taken from the
 * interface language, or taken from the text itself. Each is resolved from its key through a table
 * filled at class load.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TextDirection
{
   LEFT_TO_RIGHT ("ltr"),
   RIGHT_TO_LEFT ("rtl"),
   FROM_INTERFACE_LANGUAGE("interface-language"),
   FROM_TEXT("text");

   private String key;
   private static final Map<String, TextDirection> directionsByKey = new HashMap<String, TextDirection>();

   private TextDirection(String key)
   {
      this.key = key;
   }

   static 
   {
      for (TextDirection dir : EnumSet.allOf(TextDirection.class)) {
         directionsByKey.put(dir.getKey(), dir);
      }
   }
   
   public static TextDirection fromKey(String key)
   {
      // Exact match only, so "RTL" or null gives null.
      return (key != null) ? directionsByKey.get(key) : null;
   }   

   public String getKey()
   {
      return key;
   }
   
}
