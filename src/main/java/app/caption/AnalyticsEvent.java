package app.caption;

/**
 * The configuration of one analytics provider.
 */
public class AnalyticsEvent
{
   private final String id;
   private AnalyticsProvider provider;

   public AnalyticsEvent(String id)
   {
      this.id = id;
   }

   public AnalyticsProvider getProvider() { return provider; }
   public void setProvider(AnalyticsProvider provider) { this.provider = provider; }
}
