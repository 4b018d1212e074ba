/*
 * Creates analytics events with IDs built from the provider's short name and a running count, and
 * adds each new event to the list.
 */
package app.caption;

import java.util.ArrayList;

public class EventList extends ArrayList<AnalyticsEvent>
{

   private String nextEventId(AnalyticsProvider provider)
   {
      String base = (provider != null) ? provider.getShortName() : "a";

      // Counts the events already held for the same provider, so a provider with short name "x"
      // and two events gets "x3". A null provider uses "a" and counts the events that have no
      // provider.
      return base + (countByProvider(provider) + 1);
   }

   
   public AnalyticsEvent createEvent(AnalyticsProvider provider)
   {
      String         eventId = nextEventId(provider);
      AnalyticsEvent event   = new AnalyticsEvent(eventId);
      event.setProvider(provider);

      add(event);
      return event;
   }

   
   public int countByProvider(AnalyticsProvider provider)
   {
      int count = 0;
      
      for (AnalyticsEvent candidate : this) {
         if (candidate.getProvider() == provider) {
            count++;
         }
      }
      
      return count;
   }

}
