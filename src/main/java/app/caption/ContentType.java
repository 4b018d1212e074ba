/*
 * Sorts files into content types by extension and groups those types into images and media.
 * fromExtension normalizes the extension and then walks a chain of case-insensitive comparisons.
 * The extension helpers pass that result to the matching type check, so an extension missing from
 * the chain is neither image nor media.
 */
package app.caption;

import app.util.StringUtils;

public enum ContentType 
{
   NONE,
   HTML,
   JAVASCRIPT,
   CSS,
   IMAGE_GIF,
   IMAGE_PNG,
   IMAGE_JPEG,
   IMAGE_TIFF,
   IMAGE_SVG,
   FONT_TTF,
   MEDIA_MP3,
   MEDIA_MP4,
   MEDIA_3GP,
   MEDIA_WEBM,
   MEDIA_WAV;

   
   public static ContentType fromExtension(String fileExt) 
   {
      // Starts as NONE, so any extension the chain below does not name, such as "bmp", comes back
      // as NONE.
      ContentType type = ContentType.NONE;
      fileExt = StringUtils.normalizeExtension(fileExt);

      if (fileExt.equalsIgnoreCase("png")) {
         type = ContentType.IMAGE_PNG;
      } else if (fileExt.equalsIgnoreCase("jpg") || fileExt.equalsIgnoreCase("jpeg")) {
         // Two spellings land here: both "jpg" and "jpeg" give IMAGE_JPEG.
         type = ContentType.IMAGE_JPEG;
      } else if (fileExt.equalsIgnoreCase("svg")) {
         type = ContentType.IMAGE_SVG;
      } else if (fileExt.equalsIgnoreCase("gif")) {
         type = ContentType.IMAGE_GIF;
      } else if (fileExt.equalsIgnoreCase("css")) { 
         type = ContentType.CSS;
      } else if (fileExt.equalsIgnoreCase("js")) {
         type = ContentType.JAVASCRIPT;
      } else if (fileExt.equalsIgnoreCase("html") || fileExt.equalsIgnoreCase("htm") || fileExt.equalsIgnoreCase("xhtml")) {
         // "html", "htm" and "xhtml" all give HTML.
         type = ContentType.HTML;
      } else if (fileExt.equalsIgnoreCase("tif")) {
         type = ContentType.IMAGE_TIFF;
      } else if (fileExt.equalsIgnoreCase("ttf")) {
         type = ContentType.FONT_TTF;
      } else if (fileExt.equalsIgnoreCase("mp3")) {
         type = ContentType.MEDIA_MP3;
      } else if (fileExt.equalsIgnoreCase("mp4")) {
         type = ContentType.MEDIA_MP4;
      } else if (fileExt.equalsIgnoreCase("3gp")) {
         type = ContentType.MEDIA_3GP;
      } else if (fileExt.equalsIgnoreCase("webm")) {
         type = ContentType.MEDIA_WEBM;
      } else if (fileExt.equalsIgnoreCase("wav")) {
         type = ContentType.MEDIA_WAV;
      }
      
      return type;
   }

   
   public static boolean isMediaExtension(String fileExt)
   {
      // For example "mp3" becomes MEDIA_MP3 and gives true, while "png" becomes IMAGE_PNG and
      // gives false.
      return isMediaType(fromExtension(fileExt));
   }

   /**
    * MP3, MP4, WAV, 3GP and WebM count.
    */
   public static boolean isMediaType(ContentType type)
   {
      return (type == ContentType.MEDIA_MP3)  || (type == ContentType.MEDIA_WAV) || 
             (type == ContentType.MEDIA_3GP ) || (type == ContentType.MEDIA_WEBM) ||
             (type == ContentType.MEDIA_MP4);
   }

   public static boolean isImageExtension(String fileExt)
   {
      return isImageType(fromExtension(fileExt));
   }

   /**
    * Five types count here: PNG, JPEG, TIFF, SVG and GIF. FONT_TTF, CSS, JAVASCRIPT, HTML and NONE
    * are neither images nor media.
    */
   public static boolean isImageType(ContentType type)
   {
      return (type == ContentType.IMAGE_PNG ) || (type == ContentType.IMAGE_JPEG) || 
             (type == ContentType.IMAGE_TIFF) || (type == ContentType.IMAGE_SVG ) || 
             (type == ContentType.IMAGE_GIF);
   }
   
   
}
