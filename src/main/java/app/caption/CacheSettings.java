/*
 * Declares the cache options a caller can set, each through its own setter: scope and fallback
 * scope, update mode, offline use, storage path, prefix, retention, and project and plain URLs.
 */
package app.caption;

public class CacheSettings
{
   
   public CacheSettings()
   {
      TriggerMode updateMode = TriggerMode.MANUAL;
      CacheScope  scope      = CacheScope.ASSET;
      new UsageCounter();
      new ObjectList();
   }

   public void setScope(CacheScope scope) {}
   public void setUpdateMode(TriggerMode mode) {}
   public void setOfflineEnabled(boolean enabled) {}
   public void setStoragePath(String path) {}
   public void setPrefix(String prefix) {}
   public void setRetained(Boolean retained) {}
   public void setFallbackScope(CacheScope scope) {}
   public void setProjectUrl(String url) {}
   public void setUrl(String url) {}
   
}
