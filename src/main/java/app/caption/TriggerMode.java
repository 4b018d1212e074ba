/*
 * Names the two trigger modes, manual and service, and maps each lowercase key back to its
 * constant through a table built once at class load.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum TriggerMode
{
   MANUAL ("manual"),
   SERVICE("service");
   
   private String key;
   private static final Map<String, TriggerMode> modesByKey = new HashMap<String, TriggerMode>();
   
   private TriggerMode(String key) {
      this.key = key;
   }
   
   static 
   {
      for (TriggerMode mode : EnumSet.allOf(TriggerMode.class)) {
         modesByKey.put(mode.getKey(), mode);
      }
   }
   
   public static TriggerMode fromKey(String key)
   {
      // Any other key, or null, gives null.
      return (key != null) ? modesByKey.get(key) : null;
   }
   
   public String getKey()
   {
      return key;
   }
   
}
