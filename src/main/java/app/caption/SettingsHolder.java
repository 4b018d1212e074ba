/*
 * Wraps one Preferences object, created with the holder and, being final, kept for its whole life.
 */
package app.caption;

public class SettingsHolder 
{
   private final Preferences preferences;


   public SettingsHolder()
   {
      super();
      preferences = new Preferences();
   }
   
   public Preferences getPreferences() { return preferences; }

   public void resetSection(String section) {}
   
}
