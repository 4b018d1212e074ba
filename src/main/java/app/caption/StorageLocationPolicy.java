/*
 * Lists where storage may be placed: automatically, preferring external, or internal only. Each
 * camel-case key maps back to its constant through a table built at class load.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StorageLocationPolicy
{
   AUTO            ("auto"),
   PREFER_EXTERNAL ("preferExternal"),
   INTERNAL_ONLY   ("internalOnly");
   
   private String key;
   private static final Map<String, StorageLocationPolicy> policiesByKey = new HashMap<String, StorageLocationPolicy>();
   
   private StorageLocationPolicy(String key) {
      this.key = key;
   }
   
   static
   {
      for (StorageLocationPolicy policy : EnumSet.allOf(StorageLocationPolicy.class)) {
         policiesByKey.put(policy.getKey(), policy);
      }
   }
   
   public static StorageLocationPolicy fromKey(String key)
   {
      // Case matters: "preferExternal" matches, but "preferexternal" or null gives null.
      return (key != null) ? policiesByKey.get(key) : null;
   }
   
   public String getKey()
   {
      return key;
   }
   
}
