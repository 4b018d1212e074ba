/*
 * Describes one file entry: its name, source URL, checksum, alternative text, index and enabled
 * flag. Its content type is worked out from the file name on each call rather than stored.
 */
package app.caption;

import app.util.StringUtils;

public class SourceEntry
{
// Fields
// ------
   private String sourceUrl;
   private String fileName;
   private String checksum;
   private String altText;
   private String obf;
   private String index;
   /**
    * Entries start enabled; only setEnabled(false) turns one off.
    */
   private boolean enabled = true;
   
// Public Methods
// --------------
   public String getSourceUrl() { return sourceUrl; } 
   /**
    * Recomputed from the whole file name on every call, so it follows any later setFileName.
    */
   public ContentType getContentType() { return ContentType.fromExtension(fileName); }
   public String getFileName() { return fileName; }
   public String getChecksum() { return checksum; }
   public String getAltText() { return altText; }
   
   public boolean hasSourceUrl() { return StringUtils.hasText(sourceUrl); }
   public boolean hasChecksum() { return StringUtils.hasText(checksum); }
   public boolean hasAltText() { return StringUtils.hasText(altText); }
   
   public void setSourceUrl(String value) { sourceUrl = value; }
   public void setFileName(String value) { fileName = value; }
   public void setChecksum(String value) { checksum = value; }
   public void setAltText(String value) { altText = value; }
   public void setObf(String value) { obf = value; }
   public void setIndex(String value) { index = value; }
   public void setEnabled(boolean value) { enabled = value; }
   /**
    * The page that the file holds, as the index the app definition gives it.
    */
   public String getPageNumber() { return index; }
   public boolean isEnabled() { return enabled; }
   
}
