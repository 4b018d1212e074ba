/*
 * Holds the id, the name, the provider and a map of string parameters for one analytics entry.
 */
package app.caption;

import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of one analytics provider.
 */
public class AnalyticsEvent
{
   private String id;
   private String name;
   private AnalyticsProvider provider;
   /**
    * Final and returned as the live map, so callers fill the parameters through getParams.
    */
   private final Map<String, String> params = new HashMap<String, String>();

   public AnalyticsEvent(String id)
   {
      this.id = id;
   }

   public AnalyticsProvider getProvider() { return provider; }
   public void setProvider(AnalyticsProvider provider) { this.provider = provider; }
   public void setId(String id) { this.id = id; }
   public void setName(String name) { this.name = name; }
   public Map<String, String> getParams() { return params; }

   /**
    * Nothing in the app sends digest reports, so there is nothing to compute from the parameters.
    */
   public void computeDigest() {}
}
