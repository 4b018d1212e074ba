/*
 * Defines built-in style rules for settings screens, message boxes and user account screens and
 * writes them into an app configuration's text sources. Each table row is either a group caption,
 * marked by an empty key, or a selector with a display caption and a CSS body whose colors are
 * given by names such as TitlesColor. applyStyles walks the rows once, creating missing elements
 * and overwriting the CSS of existing ones, so calling it again puts the table's CSS back over any
 * edits.
 */
package app.caption;

import app.config.AppConfig;
import app.fonts.FontFlag;
import app.style.FontSettings;
import app.util.StringUtils;
import java.util.EnumSet;

public class ThemeStyles
{
	/**
	 * Each row is {key, caption, css}. A caption-only row heads the rows after it until the next
	 * one, and two rows may share a caption, as the left and right checkbox variants do, since
	 * elements are looked up by key.
	 */
	private static final String[][] styleTable =
	{
			  { ""                          , "Settings", "" },
			  { "body.settings"             , "Settings Body", "margin-top: 6px; margin-bottom: 6px; margin-left: 0; margin-right: 0; background-color: BackgroundColor; font-size: 16px;" },
			  { "body.settings-list"        , "Settings List Body", "margin-top: 6px; margin-bottom: 6px; margin-left: 3px; margin-right: 3px; background-color: DialogBackgroundColor; font-size: 16px;" },
			  { "div.settings-category"     , "Settings Category", "color: TitlesColor; font-weight:bold; margin-top:12px; margin-left: 6px; margin-right: 6px;" },
			  { "div.settings-item"         , "Settings Item", "padding: 16px;" },
			  { "div.settings-separator"    , "Settings Separator", "border-top: 1px solid SettingsSeparatorColor;" },
			  { "div.settings-title"        , "Settings Item Title", "color: SettingsTitleColor;" },
			  { "div.settings-summary"      , "Settings Item Summary", "color: SettingsSummaryColor; font-size: 90%; margin-top: 2px;" },
			  { "div.settings-checkbox-right", "Settings Checkbox", "float:right; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;" },
			  { "div.settings-checkbox-left", "Settings Checkbox", "float:left; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;" },
			  { "div.settings-list-title"   , "Settings List Title", "color: TitlesColor; font-size: 20px; font-weight:bold; margin-top:12px; margin-bottom: 16px;" },
			  { "div.settings-list-entry"   , "Settings List Entry", "margin-top: 16px; margin-bottom: 16px;" },
			  { "div.settings-list-entry-name", "Settings List Entry Name", "color: SettingsTitleColor; overflow:hidden; font-size: 18px; margin-top: 6px;" },
			  { "div.settings-radio-left"   , "Settings Radio Button", "float:left; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;" },
			  { "div.settings-radio-right"  , "Settings Radio Button", "float:right; width: 28px; margin-left: 3px; margin-right: 3px; margin-top: 0px;" },
			  { ""                          , "Message Box", "" },
			  { "body.message"              , "Message Box Body", "margin: 0; background-color: DialogBackgroundColor; font-size: 16px;" },
			  { "div.message-title"         , "Message Box Title", "padding-left:20px; padding-right:20px; padding-bottom:" +
			    "8px; color: TitlesColor; font-weight:bold; font-size: 125%;" },
			  { "div.message-text"          , "Message Box Text", "padding-left:20px; padding-right:20px; color: TextColor; font-size: 100%;" },
			  { "div.message-checkbox"      , "Message Box Checkbox Block", "padding-left:20px; padding-right:20px; padding-top:24px; padding-bottom:12px;" },
			  { "div.message-checkbox-caption", "Message Box Checkbox Caption", "color: TextColor; font-size: 100%; overflow: hidden;" },
			  { "div.message-checkbox-left" , "Message Box Checkbox", "float:left; overflow:hidden; width: 28px; margin-left: 1px; margin-right: 3px; margin-top: 0px;" },
			  { "div.message-checkbox-right", "Message Box Checkbox", "float:right; overflow:hidden; width: 28px; margin-left: 3px; margin-right: 1px; margin-top: 0px;" },
			  { "div.message-footer"        , "Message Box Footer", "position: absolute; bottom: 0; margin: 0; min-height: 52px; width: 100%;" },
			  { "button.message-button"     , "Message Box Button", "color: TitlesColor; background-color: transparent; font-weight: bold; letter-spacing: .08929em; text-transform: uppercase; height: 36px; min-width: 64px; vertical-align: middle; border: none; outline: none; padding: 0 16px;" },
			  { ""                          , "User Accounts", "" },
			  { "ui.user-account.background", "User Accounts Background", "background-color: BackgroundColor; " },
			  { "ui.user-account.title"     , "User Accounts Title", "color: TitlesColor; " },
			  { "ui.user-account.text"      , "User Accounts Text", "color: TextColor; " },
			  { "ui.user-account.hint"      , "User Accounts Hint", "color: HintColor; " },
			  { "ui.user-account.button.major", "User Accounts Major Button", "color: ShareButtonTextColor; background-color: ShareButtonColor; text-transform: uppercase;" },
			  { "ui.user-account.button.minor", "User Accounts Minor Button", "color: TextColor;" }
	};
	
	/**
	 * Changes the given configuration in place; it is static, so callers pass the configuration
	 * rather than holding an instance.
	 */
	protected static void applyStyles(AppConfig ioAppConfig)
	{
		int index;
		String key, caption, css;
		FontSettings fontSettings;
		EnumSet<FontFlag> flags;
		
		// Rows are handled in table order, so each group caption is handled before the rows listed
		// under it.
		for (index = 0; index < styleTable.length; index++)
		{
			// Each row gets a new set holding only APP_LEVEL, whether the row is a caption or a
			// selector.
			flags = EnumSet.noneOf(FontFlag.class);
			flags.add(FontFlag.APP_LEVEL);
			
			key = styleTable[index][0];
			caption = styleTable[index][1];
			css = styleTable[index][2];
			
			// Rows without a key are group captions
			if (StringUtils.isNotEmpty(key))
			{
				// For an existing element only the table's CSS is passed in; the caption argument
				// is used only when the element is first added.
				fontSettings = ioAppConfig.getTextSources().findElement(key);
				if (fontSettings == null)
					fontSettings = ioAppConfig.getTextSources().addElement(key, caption, css, "text");
				else
					fontSettings.setCss(css);
				// Keyed rows are made visible whether they were just added or already present.
				fontSettings.setVisible(true);
			}
			else
				fontSettings = ioAppConfig.getTextSources().createByCaption(caption);
			// Both kinds of row reach this point, so caption rows get the text kind and flags too,
			// but no CSS and no visibility change.
			fontSettings.setKind("text");
			fontSettings.setFlags(flags);
		}
	}
}
