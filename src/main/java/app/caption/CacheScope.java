/*
 * Lists the cache scopes and maps each lowercase key, such as "asset", back to its constant
 * through a table filled once at class load.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum CacheScope
{
   ALL  ("all"),
   ASSET("asset"),
   NONE ("none");

   private String key;
   private static final Map<String, CacheScope> scopesByKey = new HashMap<String, CacheScope>();
   
   private CacheScope(String key) {
      this.key = key;
   }
   
   static 
   {
      for (CacheScope scope : EnumSet.allOf(CacheScope.class)) {
         scopesByKey.put(scope.getKey(), scope);
      }
   }
   
   public static CacheScope fromKey(String key)
   {
      // Lookup is exact and case-sensitive; an unknown or null key gives null.
      return (key != null) ? scopesByKey.get(key) : null;
   }

   public String getKey()
   {
      return key;
   }
   
}
