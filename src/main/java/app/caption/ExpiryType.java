/*
 * Maps the keys "none", "date" and "days" to expiry types through a table built when the class
 * loads.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * How the expiry of the app is given: by a date, or by a number of days from the first launch.
 */
public enum ExpiryType
{
   NONE("none"),
   DATE("date"),
   DAYS("days");

   private String key;
   private static final Map<String, ExpiryType> typesByKey = new HashMap<String, ExpiryType>();

   private ExpiryType(String key) {
      this.key = key;
   }

   static
   {
      for (ExpiryType type : EnumSet.allOf(ExpiryType.class)) {
         // Each constant is stored under its key.
         typesByKey.put(type.getKey(), type);
      }
   }

   /**
    * A null or unknown key gives null.
    */
   public static ExpiryType fromKey(String key)
   {
      // Exact and case-sensitive, so "Date" also gives null, unlike NONE.
      return (key != null) ? typesByKey.get(key) : null;
   }

   public String getKey()
   {
      return key;
   }

}
