/*
 * Holds a project's access setup and keeps its page style registry in step with the access mode.
 * Each row of a fixed style table is tagged with the modes it belongs to. applyRules replays the
 * table whenever the constructor runs or setAccessMode is called, adding the rules that apply and
 * removing the rest. The constructor must run initialize before it writes preferences or applies
 * rules, because both use objects that initialize creates. A four-digit code is drawn on demand
 * from one shared SecureRandom and kept until it is replaced.
 */
package app.caption;

import app.access.FormFieldList;
import app.style.ElementRegistry;
import app.style.FontSettings;
import app.util.StringUtils;
import java.security.SecureRandom;

/**
 * The access configuration: access mode, preferences and page style rules.
 */
public class ProjectConfig
{

// Fields
// ------
   private String        deviceId;          // the device ID (key)
   private String        userName;          // the user name
   private String        generatedCode;     // the generated code
   private LockMode      accessMode;        // the access mode
   private Preferences   preferences; // the preferences settings
   /**
    * Holds the style elements that applyRules adds and removes, looked up by selector.
    */
   private ElementRegistry registry;
   private FormFieldList   formFields;
   private ItemList      settings; 
   private String        returnUrl;
   private String        security;          // the security key
   private String        pin;               // the PIN

   /**
    * Shared by every instance; only generateRandomCode draws from it.
    */
   private static final SecureRandom codeRandom = new SecureRandom();
   
// Collections
// -----------
   private LocalizedText features; // the features strings

// Page Style Rules
// ----------------
   private static final String[][] styleRules = {
      // Rule Type (Mode), Selector, Label, Style Properties      
      {"C-", "body.user-access"           , "Body for User Access"     , "font-family: sans-serif; margin-left: 5%; margin-right: 5%;" },
      {"CR", "body.user-add"              , "Body for Add User"        , "font-family: sans-serif; margin-left: 5%; margin-right: 5%;" },
      {"-R", "body.user-registered"       , "Body for User Registered" , "font-family: sans-serif; margin-left: 5%; margin-right: 5%;" },
      {"C-", "body.user-list"             , "Body for Users List"      , "font-family: sans-serif;" },

      {"CR", "div.image-block"            , "Image block", "text-align: center;" },
      {"CR", "img.top-image"              , "Top image"  , "margin-left: auto; margin-right: auto; margin-bottom: 10px; width: 50%;" },

      {"CR", "div.title"                  , "Title"             , "padding-top: 0.4em; padding-bottom: 0.9em; font-size: 120%; font-weight: bold; text-align: center;" },
      {"CR", "div.message-top"            , "Message (top)"     , "padding-top: 0.0em; padding-bottom: 0.0em;" },
      {"CR", "div.message-bottom"         , "Message (bottom)"  , "padding-top: 0.9em; padding-bottom: 0.2em;" },

      {"CR", "div.text-line"              , "Line with text"    , "padding-top: 0.4em;" }, 
      {"CR", "div.blank-line"             , "Blank line"        , "padding-top: 0;" },
      {"C-", "span.device-id"             , "Device ID"         , "font-size: 120%; font-weight: bold;" },
      {"C-", "span.access-code"           , "Access Code"       , "font-size: 130%; font-weight: bold;" },
      {"CR", "div.input-form"             , "Input Form"        , "padding-top: 0; padding-bottom: 20em;"},

      {"CR", "div.user-detail-title"      , "User Detail Title" , "font-weight: bold; padding-top: 1em; padding-bottom: 0.2em;" },
      {"CR", "div.user-detail-description", "User Detail Description" , "padding-top: 0em; padding-bottom: 0.3em; font-size: 90%;" },
      {"CR", "input.user-detail-input"    , "User Detail Input"       , "width: 100%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid #D0D0D0;" },
      {"CR", "input.user-detail-input:focus", "User Detail Input Focus", "outline: none; border-bottom: 2px solid #404040; background-color: white;" },
      {"CR", "select.user-detail-list"    , "User Detail List"        , "width: 100%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid #D0D0D0;" },
      {"CR", "select.user-detail-list:focus", "User Detail List Focus", "outline: none; border-bottom: 2px solid #404040; background-color: white;" },
      {"CR", "span.input-field"           , "Input Field Span"        , "display: block; overflow: hidden;"},

      {"C-", "#input-device-id"           , "Device ID Input" , "width: 90%; padding-top: 0.5em; padding-bottom: 0.5em; padding-left: 0.5em; padding-right: 0.5em; font-size: 120%; border:none; border-bottom: 2px solid #D0D0D0;" },
      {"C-", "#input-device-id:focus"     , "Device ID Input Focus", "outline: none; border-bottom: 2px solid #404040; background-color: white;" },
      
      {"C-", "#input-access-code"         , "Access Code Input", "width: 90%; margin-top: 0.3em; font-size: 140%; padding-left: 0.5em; padding-right: 0.5em; border:none; border-bottom: 2px solid #D0D0D0;" },
      {"C-", "#input-access-code:focus"   , "Access Code Input Focus", "outline: none; border-bottom: 2px solid #404040; background-color: white;" },

      {"-R", "div.button-block-center" , "Button block (center)",  "margin-top: 1em; text-align: center;" },

      {"CR", "#submit-button"          , "Submit button"  , "margin-top: 1.2em; margin-left: 0.3em; color: #fff; background-color: PrimaryColor; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;"},
      {"CR", "#submit-button:focus"    , "Submit button (focused)", "outline: 0;"},
      {"-R", "#skip-button"            , "Skip button",    "margin-top: 1.2em; margin-left: 0.3em; color: #000; background-color: #eee; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;" },
      {"-R", "#skip-button:focus"      , "Skip button (focused)",   "outline: 0;"},
      {"-R", "#start-button"           , "Start button", "margin-top: 2em; color: #fff; background-color: PrimaryColor; height: 36px; line-height: 36px; text-align: center; vertical-align: middle; letter-spacing: .5px; border: none; border-radius: 2px; text-transform: uppercase;" },

      {"CR", ".button1"                , "Button (one on line)", "width: 90%;" },
      {"-R", ".button2"                , "Button (two on line)", "width: 45%;" },

      {"C-", "div.user-block"          , "Users List Block"      , "background-color: AnnotationItemBackgroundColor; box-shadow: 0 1px 2px rgba(0,0,0,0.2); border-radius: 2px; border-bottom: 1px hidden #fff; margin: 0 0 10px 0; padding-top: 8px; padding-bottom: 8px; padding-left: 8px; padding-right: 8px"},
      {"C-", "div.user-date"           , "Users List Date"       , "width: 100%; text-align: right; font-weight:normal; font-size: 90%; color: gray; margin-top: 0.5em; padding-right: 12px;"},
      {"C-", "div.app-version"         , "App Version"           , "text-align: center; font-weight:normal; font-size: 90%; color: gray; margin-top: 2em;"}
   };

   /**
    * Access mode starts as ANY_DEVICE, which yields neither "C" nor "R", so no table rule is
    * active until the mode changes.
    */
   private void initialize()
   {
      accessMode  = LockMode.ANY_DEVICE;
      settings    = new ItemList();
      preferences = new Preferences();
      features    = new LocalizedText();
      registry    = new ElementRegistry();
      formFields  = new FormFieldList();
   }

   /**
    * CODE_REQUIRED maps to "C" and REGISTER to "R", and a rule applies when its type string
    * contains that letter. "CR" is active in both modes, "C-" only in CODE_REQUIRED, "-R" only in
    * REGISTER, and any other mode activates nothing.
    */
   private boolean isRuleActiveForMode(String types)
   {
      String active = null;

      // Needs a non-null access mode; switching on null throws a NullPointerException.
      switch (getAccessMode()) 
      {
      case CODE_REQUIRED:
         active = "C";
         break;
      case REGISTER:
         active = "R";
         break;
      default:
         break;
      }

      return (active != null) && types.contains(active);
   }

   // Adds the rules of the current access mode and removes the others
   public void applyRules()
   {
      for (String[] rule : styleRules)
      {
         String type  = rule[0]; 	 
         String key   = rule[1]; 	 
         String label = rule[2]; 	 
         String props = rule[3]; 	 
         
         // A row with an empty selector is treated as a removal by label instead of a rule to add
         // or drop.
         if (StringUtils.hasText(key))
         {
            FontSettings setting = getRegistry().findElement(key);

            if (isRuleActiveForMode(type))
            {
               // Adds a rule only when its selector is missing, so an existing element keeps its
               // current properties and enabled state when the rules are replayed.
               if (setting == null) { 
                  setting = getRegistry().addElement(key, label, props, "");
                  setting.setEnabled(true);
               }
            }
            else if (setting != null) {
               // Removal matches on the selector alone, so any element registered under an
               // inactive rule's selector is dropped.
               getRegistry().removeElement(setting);
            }
         }
         else {
            getRegistry().removeByLabel(label);
         }
      }
   }

   public ProjectConfig()
   {
      // Must come first, since the preference writes and applyRules below use the objects it
      // creates.
      initialize();
      // Stored as the text "8"; getAccessCodeLength reads it back as an int.
      preferences.put("access-code-length", Integer.toString(8));
      preferences.put("access-code-algorithm", "C");
      preferences.putBoolean("require-internet", false);
      preferences.put("calc-code", "");
      // With the starting ANY_DEVICE mode this activates no table rule, so a fresh config gains no
      // style rules until setAccessMode picks a "C" or "R" mode.
      applyRules();
   }

   public int getAccessCodeLength()
   {
      return preferences.getInt("access-code-length");
   }
   
   public String getCalcCode()
   {
      return getPreferences().getString("calc-code");
   }
   
   
   public ItemList getSettings() { return settings; }
   public Preferences getPreferences() { return preferences; }
   public String getDeviceId() { return deviceId; } 
   public String getUserName() { return userName; }
   public LocalizedText getFeatures() { return features; }
   public LockMode getAccessMode() { return accessMode; }

   public String getGeneratedCode()
   {
      // Generates the code on first use and keeps it, so repeated calls return the same code.
      // After setGeneratedCode stores a value that hasGeneratedCode rejects, the next call
      // generates a new one.
      if (!hasGeneratedCode()) {
         generatedCode = generateRandomCode();
      }      
      return generatedCode;
   }

   public String getReturnUrl() { return returnUrl; }
   public String getSecurity() { return security; }
   public String getPin() { return pin; }
   
   public String generateRandomCode()
   {
      // nextInt(9000) yields 0 to 8999, so adding 1000 gives 1000 to 9999, always four digits; a
      // draw of 0 gives "1000".
      int min = 1000, max = 9999;
      int code = min + codeRandom.nextInt(max - min + 1);
      return String.valueOf(code);
   }

   public ElementRegistry getRegistry() { return registry; } 
   public FormFieldList getFormFields() { return formFields; }
   
   public boolean hasDeviceId() { return StringUtils.hasText(deviceId); }
   public boolean hasGeneratedCode() { return StringUtils.hasText(generatedCode); }
   public boolean hasSecurity() { return StringUtils.hasText(security); }

   public boolean requiresAccessCode() 
   { 
      // CODE_REQUIRED and RESTRICTED_DEVICES just break and keep true; every other mode, including
      // REGISTER and ANY_DEVICE, sets it to false.
      boolean isRequired = true;
      
      switch (accessMode) 
      {
      case CODE_REQUIRED:
      case RESTRICTED_DEVICES:
         break;
      default:
         isRequired = false;
         break;
      }
      
      return isRequired;
   }

   public void setDeviceId(String key) { deviceId = key; } 
   public void setUserName(String userName) { this.userName = userName; }
   /**
    * Reapplies the rules at once. Moving from CODE_REQUIRED to REGISTER drops the "C-" rules, adds
    * the "-R" rules and leaves the "CR" rules untouched.
    */
   public void setAccessMode(LockMode id) { accessMode = id; applyRules(); } 
   public void setGeneratedCode(String generatedCode) { this.generatedCode = generatedCode; }
   public void setReturnUrl(String url) { this.returnUrl = url; }
   public void setSecurity(String security) { this.security = security; }
   public void setPin(String pin) { this.pin = pin; }

}
