/*
 * Keeps an ordered list of file entries and finds one by file name, ignoring case; findOrAddAsset
 * searches with findByFileName and only falls back to addAsset when nothing matches.
 */
package app.caption;

import java.util.ArrayList;

public class AttachmentList extends ArrayList<SourceEntry> 
{

   /**
    * Appends without searching first, so adding the same name twice gives two entries.
    */
   public SourceEntry addAsset(String fileName) 
   {
      SourceEntry entry = new SourceEntry();
      entry.setFileName(fileName);
      add(entry);
      return entry;
   }
   
   
   public SourceEntry findOrAddAsset(String fileName) 
   {
      SourceEntry asset = findByFileName(fileName);
      return (asset == null) ? addAsset(fileName) : asset;
   }
   
   
   public void clearSourceUrls() 
   {
      for (SourceEntry asset : this) 
      {
         asset.setSourceUrl(null);
      }
   }
   
   
   public SourceEntry findByFileName(String fileName) 
   {
      // The first match in list order wins, so a later entry with a duplicate name is never
      // returned.
      for (SourceEntry asset : this) {
         if (asset.getFileName().equalsIgnoreCase(fileName)) {
            return asset;
         }
      }
      return null;
   }

   
   public boolean containsFileName(String fileName) 
   {
      return findByFileName(fileName) != null;
   }

}
