/*
 * Names the two places a font can come from, assets or storage, each with a lowercase key indexed
 * in a table at class load.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum FontSource
{
   ASSETS ("assets"),
   STORAGE("storage");
   
   private String key;
   
   private static final Map<String, FontSource> kindsByKey = new HashMap<String, FontSource>();
   
   private FontSource(String key) {
      this.key = key;
   }
   
   static 
   {
      for (FontSource kind : EnumSet.allOf(FontSource.class)) {
         kindsByKey.put(kind.getKey(), kind);
      }
   }

   public String getKey() {
      return key;
   }
   
}
