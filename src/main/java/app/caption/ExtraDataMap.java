/*
 * Keeps a list of devices and finds one by device ID or model. Each device found is remembered in
 * a map keyed by the lookup key, so repeat lookups skip the scan.
 */
package app.caption;

import app.util.StringUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ExtraDataMap extends ArrayList<Device>
{
   private final Map<String, Device> cache = new HashMap<String, Device>();
   
   public Device addDevice(String deviceId)
   {
      Device device = new Device();
      device.setDeviceId(deviceId);
      
      add(device);
      return device;
   }

   public void clearCache()
   {
      cache.clear();
   }

   public Device findDevice(String key)
   {
      // "%20" becomes a space before both the cache lookup and the scan, so "My%20Phone" and "My
      // Phone" share one cache entry.
      key = key.replace("%20", " ");

      Device device = cache.get(key);
      if (device == null) {
         String normalizedKey = StringUtils.normalize(key);
         
         // Within each device the ID is tested before the model, and the first device matching
         // either wins. A miss is not cached, so an unknown key rescans the list every time.
         for (Device scan : this) 
         {
            String deviceId = StringUtils.normalize(scan.getDeviceId());
            
            if (StringUtils.hasText(deviceId) && deviceId.equalsIgnoreCase(normalizedKey)) {
               device = scan;
               break;
            }

            String model = StringUtils.normalize(scan.getModel());
            if (StringUtils.hasText(model) && model.equalsIgnoreCase(normalizedKey)) {
                device = scan;
                break;
            }
         }
         
         // cached under the key as given, not the normalized one
         if (device != null) { 
            cache.put(key, device); 
         }
      }

      return device;
   }
   
   
}
