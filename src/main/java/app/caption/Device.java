package app.caption;

import app.util.StringUtils;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Device
{
   /**
    * Six letters or digits, one of C, O, N, P or S, a 1 or 2, then DA, with an optional "16" or
    * "-opus16" suffix, in any case; "ABC123N2DA" fits.
    */
   private static final Pattern accessCodePattern = Pattern.compile("[A-Z0-9]{6}[CONPS][12]DA(16|-opus16)?", Pattern.CASE_INSENSITIVE);
      
   private long    lastSeen = 0;
   private String  cachedAccessCode; // the access code (extracted from the device ID)

   private String deviceId;
   private String nickname = null;
   private String alias;
   private String model;
   private String subtitle;
   private String label    = "";
   private boolean active   = false;
   
   private int capacity    = 100;
   private int length;
   private long size;
   private final Map<String, Boolean> files = new LinkedHashMap<String, Boolean>();
   private String filePath;
   private String url;
   
   
   public String getLabel() { return label; }
   public SourceType getItemType() {
      SourceType type = SourceType.NONE;

      // An empty label gives NONE without a lookup; otherwise only its first character goes to
      // SourceType.fromKey.
      if (label.length() > 0) {
         type = SourceType.fromKey(label.substring(0, 1));
      }
      
      return type;
   }
   
   public String getAccessCode() { 
      String accessCode = cachedAccessCode;
      
      // The search runs only while the cache is null. A failed search stores null again, so an ID
      // with no match is searched anew on every call.
      if (accessCode == null) 
      {
         String lower = StringUtils.normalize(deviceId);
         
         Matcher matcher = accessCodePattern.matcher(lower);
         // find accepts the first match anywhere in the ID, not only the whole ID, so the code can
         // sit inside a longer identifier.
         if (matcher.find()) {
            accessCode = matcher.group(0);
         }
         
         cachedAccessCode = accessCode;
      }

      return accessCode; 
   }
   
   public String getSubtitle() { return subtitle; }
   public long getLastSeen() { return lastSeen; }
   public String getAlias() { return alias; }
   public String getDeviceId() { return deviceId; }
   public String getNickname() { return nickname; }
   public String getModel()    { return model; }
   public int getCapacity()    { return capacity; }
   
   public boolean hasSubtitle() { return StringUtils.hasText(subtitle); }
   public boolean hasDeviceId() { return StringUtils.hasText(deviceId); }
   public boolean hasModel()    { return StringUtils.hasText(model); }

   public boolean isActive() { return active; }
   
   
   public void recordLastSeen(long dateMillis) {}
   
   public void setLabel(String value) {this.label = value; }
   public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
   public void setLastSeen(long value) { lastSeen = value; }
   public void setAlias(String value) { alias = value; }
   public void setDeviceId(String value) { deviceId = value; }
   public void setIdentifier(String value, boolean isModel) {
      if (isModel) {
         model = value;
      } else {
         deviceId = value;
      }
   }
   public void setActive(boolean isActive) { active = isActive; }
   public void setNickname(String value) { nickname = value; }
   /**
    * Caps at 100: setCapacity(150) stores 100, while smaller and negative values are stored as
    * given.
    */
   public void setCapacity(int value) { capacity = Math.min(value, 100); }

   /**
    * The length of an audio file, in milliseconds.
    */
   public int getLength() { return length; }
   public void setLength(int value) { length = value; }
   public void setSize(long value) { size = value; }
   /**
    * Records a file of this audio; obfuscated marks one stored encoded.
    */
   public void addFile(String fileName, boolean obfuscated) { files.put(fileName, obfuscated); }

   /**
    * The file's copy in the app's assets is the one recorded as obfuscated.
    */
   public boolean hasAssetFilename() { return StringUtils.hasText(getAssetFilename()); }
   /**
    * Walks the files in the order they were first added, since the map is a LinkedHashMap. It
    * returns the first one flagged true, or null when none is. Re-adding a name updates its flag
    * but keeps its original position.
    */
   public String getAssetFilename() {
      for (Map.Entry<String, Boolean> file : files.entrySet()) {
         if (file.getValue()) {
            return file.getKey();
         }
      }
      return null;
   }

   /**
    * Where the file is found on the device.
    */
   public boolean hasFilePath() { return StringUtils.hasText(filePath); }
   public String getFilePath() { return filePath; }
   public void setFilePath(String value) { filePath = value; }
   public String getUrl() { return url; }
   public void setUrl(String value) { url = value; }

}
