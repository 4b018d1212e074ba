/*
 * Lists three storage kinds, dedicated, container and assets, and resolves each lowercase key to
 * its constant through a map filled once when the class loads.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum StorageType
{
   DEDICATED("dedicated"),
   CONTAINER("container"),
   ASSETS   ("assets");
   
   private String key;
   private static final Map<String, StorageType> typesByKey = new HashMap<String, StorageType>();
   
   private StorageType(String key) {
      this.key = key;
   }
   
   static 
   {
      for (StorageType type : EnumSet.allOf(StorageType.class)) {
         typesByKey.put(type.getKey(), type);
      }
   }
   
   public static StorageType fromKey(String key)
   {
      // An unknown or null key gives null rather than a default.
      return (key != null) ? typesByKey.get(key) : null;
   }
   
   public String getKey()
   {
      return key;
   }
   
}
