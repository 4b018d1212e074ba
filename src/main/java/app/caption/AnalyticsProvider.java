/*
 * Gives each analytics provider a display name and a short name, and maps either name back to its
 * constant through one shared lookup table that is filled once when the enum class loads.
 */
package app.caption;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum AnalyticsProvider {
   S3_DIGEST  ("s3-digest-analytics"  , "s3"),
   FCBH_DIGEST("faith-comes-by-hearing", "fcbh"),
   FIREBASE   ("firebase-analytics"   , "fb"),
   AMPLITUDE  ("amplitude-analytics"  , "amp"),
   FACEBOOK   ("facebook-analytics"   , "face");
   
   private final String displayName, shortName;
   private AnalyticsProvider(String displayName, String shortName)
   {
      this.displayName = displayName;
      this.shortName   = shortName;
   }

   /**
    * Holds both names of every constant as keys, so the five constants give ten keys; if two
    * constants ever shared a name, the one put in later would keep it.
    */
   private static final Map<String, AnalyticsProvider> providersByKey = new HashMap<String, AnalyticsProvider>();
   
   static 
   {
      for (AnalyticsProvider provider : EnumSet.allOf(AnalyticsProvider.class)) 
      {
         providersByKey.put(provider.getDisplayName(), provider);
         providersByKey.put(provider.getShortName(), provider);
      }
   }
   
   public static AnalyticsProvider fromKey(String key)
   {
      // Matching is exact and case-sensitive, so a name in another case, an unknown name or a null
      // key all give null.
      return (key != null) ? providersByKey.get(key) : null;
   }

   public String getShortName() {
      return shortName;
   }

   public String getDisplayName() {
      return displayName;
   }

}
