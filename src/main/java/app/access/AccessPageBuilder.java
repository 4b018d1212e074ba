/*
 * Builds the HTML pages of the access flow (sign-up form, access-code entry, registration
 * completed, access-code display, user list) and CSV rows for user records. Each page method runs
 * the same sequence from BasePageBuilder: open page and head, add meta and title tags, close head,
 * emit the project font CSS and shared styles, open a body with a page-specific class, write
 * content line by line, close body and page, then return build(). Texts come from the project
 * config's translations, looked up by key. Message texts are expanded and split into lines, and
 * each line is wrapped in a text-line or blank-line div. The inline scripts only navigate to the
 * relative URLs SHARE or SKIP.
 */
package app.access;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.caption.LockMode;
import app.caption.ProjectConfig;
import app.caption.Translation;
import app.config.AppConfig;
import app.config.BuildSettings;
import app.style.FontSettings;
import app.style.LineMode;
import app.util.StringUtils;
import app.output.BasePageBuilder;

public class AccessPageBuilder extends BasePageBuilder
{
    /**
     * Source of the app state (project config, fonts, color theme) and of the version name shown
     * on the access-code entry page.
     */
    private final BuildSettings context;
    /**
     * The default locale at construction time. formatDate uses it, so month names in the user list
     * follow the language set when this builder was created.
     */
    private final Locale locale;


    public AccessPageBuilder( BuildSettings context )
    {
        this.context = context;
        this.locale = Locale.getDefault();
    }


    /**
     * Writes the translation for key as a div of class styleName, with one inner div per expanded
     * line. When the key has no translation or its text is empty, nothing at all is written, so an
     * optional message leaves no empty container.
     */
    private void appendMessageBlock( ProjectConfig config, String key, String styleName ) {
        Translation translation = config.getFeatures().getTexts( key );
        String messageText;
        if( translation != null ) {
            messageText = translation.getAnyText();
        } else {
            messageText = "";
        }
        if( StringUtils.hasText( messageText ) ) {
            appendLine( "<div class=\"" + styleName + "\">" );
            // Blank lines become a div holding a non-breaking space so they still take up a line
            // of height in the page.
            for( String line : StringUtils.splitLines( expandText( messageText, "" ) ) ) {
                if( StringUtils.isBlank( line ) ) {
                    appendLine( "<div class=\"blank-line\">&nbsp;</div>" );
                } else {
                    appendLine( "<div class=\"text-line\">" + line + "</div>" );
                }
            }
            appendLine( "</div>" );
        }
    }


    private String formatDate( Date date )
    {
        // The pattern gives the day, the abbreviated month name in the builder's locale, the year,
        // a bar, then 24-hour time. A new formatter is made on each call.
        return new SimpleDateFormat( "dd MMM yyyy | HH:mm", locale ).format( date );
    }


    private BuildSettings getContext()
    {
        return context;
    }


    private String getShareIconName()
    {
        // Relative image name used as the src of the share icon on both code pages.
        return "ic_share_24_black.png";
    }


    private boolean requiresDeviceCode( ProjectConfig config ) {
        // True only for CODE_REQUIRED. In that mode the sign-up form asks for a device id, its
        // button reads Button_Submit, and skipping is never offered.
        return config.getAccessMode() == LockMode.CODE_REQUIRED;
    }


    /**
     * Escapes the five HTML-special characters. The ampersand is replaced first so the entities
     * added by the later replacements are not escaped a second time. String.valueOf turns null
     * into the text "null".
     */
    private static String escapeHtml( String text )
    {
        return String.valueOf( text )
            .replace( "&", "&amp;" )
            .replace( "<", "&lt;" )
            .replace( ">", "&gt;" )
            .replace( "\"", "&quot;" )
            .replace( "'", "&#39;" );
    }


    /**
     * Replaces each %code% token with the HTML-escaped value of the user's detail of that code.
     * Unknown codes become empty because getDetailValue returns "". Example: "Code %pin%" with pin
     * = "1<2" gives "Code 1&lt;2".
     */
    private String replaceUserPlaceholders( String text, UserRecord user )
    {
        // The reluctant .+? stops at the first closing %, so "%a% and %b%" yields two matches
        // instead of one spanning both.
        Pattern pattern = Pattern.compile( "%(.+?)%" );
        Matcher matcher = pattern.matcher( text );
        // StringBuffer is used because this appendReplacement/appendTail pair takes a
        // StringBuffer.
        StringBuffer sb = new StringBuffer( text.length() );
        while( matcher.find() )
        {
            String code = matcher.group( 1 );
            String detail = user.getDetails().getDetailValue( code );
            // quoteReplacement keeps any $ or backslash in the value from being read as a group
            // reference by appendReplacement.
            matcher.appendReplacement( sb, Matcher.quoteReplacement( escapeHtml( detail ) ) );
        }
        matcher.appendTail( sb );
        return sb.toString();
    }


    /**
     * Emits one CSS definition per registered font setting, built in single-line mode from the
     * main source and the color theme. Then it emits the two classes used around the device id and
     * the share icon.
     */
    private void appendStyles()
    {
        AppConfig appConfig = getContext().getAppState();
        ProjectConfig projectConfig = appConfig.getProjectConfig();
        for( FontSettings fontSettings : projectConfig.getRegistry() )
        {
            // The empty last argument is passed unchanged to toCss for every font.
            String styleDefinition = fontSettings.toCss( appConfig.getMainSource(), appConfig.getColorTheme(), LineMode.SINGLE_LINE, "" );
            appendLine( styleDefinition );
        }

        appendLine( "div.device-id-block { }" );
        appendLine( ".share-icon-float-right { float: right; overflow:hidden; }" );
    }


    /**
     * Handler called by the onclick of the share icon on the access-code entry page.
     */
    private void appendShareDeviceScript()
    {
        appendLine( "function onShareDeviceId() {" );
        appendLine( "    window.location.href = 'SHARE';" );
        appendLine( "}" );
    }


    /**
     * Registers the click handler by looking up the element with id skip-button, so this script
     * has to be emitted after that button in the page.
     */
    private void appendSkipScript()
    {
        appendLine( "function onSkipRegistration() {" );
        appendLine( "    window.location.href = 'SKIP';" );
        appendLine( "}" );

        appendLine( "document.getElementById(\"skip-button\").addEventListener(\"click\", onSkipRegistration);" );
    }


    /**
     * Handler called by the onclick of the share icon on the access-code display page. It
     * navigates to the same SHARE target as the device id handler.
     */
    private void appendShareAccessScript()
    {
        appendLine( "function onShareAccessCode() {" );
        appendLine( "    window.location.href = 'SHARE';" );
        appendLine( "}" );
    }

    ///////////////////////////////////////////////////////////////////////////////

    public List<String> buildCsvRows( UserList users )
    {
        // One row per user: each detail value followed by a comma, then the formatted date when
        // there is one. Values containing a comma are wrapped in double quotes. An empty value
        // still gets its comma, which keeps the columns in place. Example: details "a", "x,y", ""
        // and no date give a,"x,y",, as the row.
        List<String> rows = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // The numeric pattern and US locale keep the date column independent of the device
        // language. They match the pattern read and written by the XML handler and writer.
        SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss", Locale.US );
        for( UserRecord user : users )
        {
            // A single builder is reused for all rows, so it is cleared before each user.
            sb.setLength( 0 );
            for( Detail detail : user.getDetails() )
            {
                if( StringUtils.hasText( detail.getValue() ) )
                {
                    if( detail.getValue().contains( "," ) )
                    {
                        sb.append( "\"" );
                        sb.append( detail.getValue() );
                        sb.append( "\"" );
                    }
                    else
                    {
                        sb.append( detail.getValue() );
                    }
                }
                sb.append( "," );
            }
            if( user.hasDate() )
            {
                sb.append( dateFormat.format( user.getDate() ) );
            }
            rows.add( sb.toString() );
        }
        return rows;
    }


    /**
     * Builds the sign-up form: optional top image, title, top message, a title, optional
     * description and input per configured form field, an optional device id input, the bottom
     * message and the button block. Inputs are named input- followed by the field name. The form
     * has no action or method, so per HTML it submits by GET to the page's own URL.
     */
    public String buildAddUserPage()
    {
        startPage();
        startHead();
        ProjectConfig config = getContext().getAppState().getProjectConfig();
        appendMetaTags();
        appendTitleTag();
        endHead();

        appendStyles();
        appendCommonStyles();
        appendBaseStyles();

        startBody( "user-add" );

        // The top image is written only when the top-image preference has text. The name is passed
        // through resolveImagePath to get the src.
        String topImageName = config.getPreferences().getString( "top-image" );
        if( StringUtils.hasText( topImageName ) ) {
            String imagePath = resolveImagePath( topImageName );
            appendLine( "<div class=\"image-block\"><img class=\"top-image\" src=\"" + imagePath + "\" /></div>" );
        }

            Translation titleTranslation = config.getFeatures().getTexts( "Access_Add_User_Title" );
            String titleText = titleTranslation != null ? titleTranslation.getAnyText() : "";
            appendLine( wrapElement( "title", titleText ) );
        appendMessageBlock( config, "Access_Add_User_Message_Top", "message-top" );
            appendLine( "<div class=\"input-form\">" );
            appendLine( "<form>" );
            for( FormField field : config.getFormFields() )
            {
                appendLine( wrapElement( "user-detail-title", field.getTitle().getAnyText() ) );
                if( field.hasDescription() )
                {
                    appendLine( wrapElement( "user-detail-description", field.getDescription().getAnyText() ) );
                }
                String name = "input-" + field.getName();
                // The HTML type attribute is the enum's value, for example EMAIL_ADDRESS gives
                // type="email". It is only used in the input branch.
                String type = field.getType().getValue();

                appendLine( "<span class=\"input-field\">" );
                // DROPDOWN_LIST becomes a select. The other five constants share the plain input
                // branch, so every InputType produces a control.
                switch( field.getType() )
                {
                    case DROPDOWN_LIST:
                        appendLine( "  <select class=\"user-detail-list\" name=\"" + name + "\" id=\"" + name + "\">" );
                        for( SelectOption option : field.getOptions() )
                        {
                            String optionLabel = option.getLabel().getAnyText();
                            // An option without a value submits its label text instead.
                            String optionValue = option.hasValue() ? option.getValue() : optionLabel;
                            appendLine( "    <option value=\"" + optionValue + "\">" + optionLabel + "</option>" );
                        }
                        appendLine( "  </select>" );
                        break;
                    case TEXT:
                    case NUMBER:
                    case EMAIL_ADDRESS:
                    case TELEPHONE_NUMBER:
                    case URL:
                        appendLine ("  <input type=\"" + type + "\" class=\"user-detail-input\" name=\"" + name + "\" id=\"" + name + "\" autocomplete=\"off\">");
                        break;
                }
                appendLine( "</span>" );
            }

        // In code mode an extra text input named device-id is added after the configured fields.
        if( requiresDeviceCode( config ) )
        {
            appendLine( wrapElement( "user-detail-title", translate( "Security_Device_Id" ) ) );
            appendLine( "<span class=\"input-field\">" );
            appendLine( "<input type=\"text\" name=\"device-id\" id=\"input-device-id\" autocomplete=\"off\">" );
            appendLine( "</span>" );
        }
        appendMessageBlock( config, "Access_Add_User_Message_Bottom", "message-bottom" );

        // Both choices follow from requiresDeviceCode. With a code required there is no skip and
        // the button reads Button_Submit. Without one, Button_Sign_Up is used and skip depends on
        // the register-allow-skip preference. Example: no code and skip allowed gives two buttons
        // styled button2; every other case gives one button styled button1.
        String submitKey  = requiresDeviceCode( config )
            ? "Button_Submit"
            : "Button_Sign_Up";
        boolean allowSkip = !requiresDeviceCode( config ) && config.getPreferences().getBoolean( "register-allow-skip" );
        String buttonStyle = allowSkip
            ? "button2"
            : "button1";
        appendLine( "" );
        appendLine( "<div class=\"button-block-center\">" );

            if( allowSkip )
            {
                // type="button" keeps this button from submitting the form; its click is handled
                // by the skip script.
                appendLine( "  <button type=\"button\" id=\"skip-button\"class=\"" + buttonStyle + "\">" + translate( "Button_Skip" ) + "</button>" );
            }
            appendLine( "  <button type=\"submit\" id=\"submit-button\"class=\"" + buttonStyle + "\">" + translate( submitKey ) + "</button>" );
        appendLine( "</div>" );
        // end button block

        appendLine( "</form>" );
        appendLine( "</div>" ); // end input-form

        // The script is placed after the form so the skip-button lookup runs once the buttons are
        // already in the page.
        appendLine( "<script>" );
        appendSkipScript();
        appendLine( "</script>" );

        endBody();
        endPage();
        return build();
    }


    /**
     * Builds the access-code entry page: optional top image and title, the Access_Input_Info
     * message with %device-id% replaced by the device id block and share icon, a numeric code
     * input with a submit button, and the app version name.
     */
    public String buildInputAccessPage( String deviceId )
    {
        startPage();
        startHead();
        ProjectConfig config = getContext().getAppState().getProjectConfig();
        appendMetaTags();
        appendTitleTag();
        endHead();

        appendStyles();
        appendCommonStyles();
        appendBaseStyles();

        startBody( "user-access" );

        String topImageName = config.getPreferences().getString( "top-image" );
        if( StringUtils.hasText( topImageName ) ) {
            String imagePath = resolveImagePath( topImageName );
            appendLine( "<div class=\"image-block\"><img class=\"top-image\" src=\"" + imagePath + "\" /></div>" );
        }

        ///////////////////////////////////////////////////////////////////////
        // title

        Translation inputTitle = config.getFeatures().getTexts( "Access_Input_Title" );
        String titleText       = inputTitle != null ? inputTitle.getAnyText() : "";
        // The title div is left out entirely when the translated title is empty.
        if( StringUtils.hasText( titleText ) ) {
            appendLine( "<div class=\"title\">" + titleText + "</div>" );
        }

        ///////////////////////////////////////////////////////////////////////
        // device code & message

        String deviceCode = StringUtils.hasText( deviceId ) ? StringUtils.formatCode( deviceId, 2 ) : "";
        Translation messageTransl = config.getFeatures().getTexts( "Access_Input_Info" );
        // Without a translation the message is just the placeholder, so the device id block is
        // still shown.
        String messageText = messageTransl != null ? messageTransl.getAnyText() : "%device-id%";

        String deviceIdBlockStyle = styledBlock( "device-id-block" );
        String shareIconFloat = styledBlock( "share-icon-float-right" );
        String shareIcon = "<img src=\"" + getShareIconName() + "\" />";

        String strDeviceId = deviceIdBlockStyle + shareIconFloat + "<span onclick=\"onShareDeviceId()\">"
            + shareIcon + "</span>"
            + lineBreak()
            + "<span class=\"device-id\">" + deviceCode + "</span>"
            + lineBreak();
        // Every occurrence of the exact %device-id% token gets the block. A message without the
        // token shows no device id.
        String structuredLines = messageText.replace( "%device-id%", strDeviceId );
        String processedMessage = expandText( structuredLines, "" );
        for( String line : StringUtils.splitLines( processedMessage ) )
        {
            if( StringUtils.isBlank( line ) )
            {
                appendLine( "<div class=\"blank-line\">&nbsp;</div>" );
            }
            else
            {
                appendLine( "<div class=\"text-line\">" + line + "</div>" );
            }
        }

        ///////////////////////////////////////////////////////////////////////
        // access code form

        appendLine( "<div class=\"input-form\">" );
        appendLine( "<form>" );
        // The code input is named code and typed number, so the form submits it as the code
        // parameter.
        appendLine( "<div><span class=\"input-field\"><input type=\"number\" name=\"code\" id=\"input-access-code\"></span></div>" );
        appendLine( "<div class=\"button-block-center\"><button type=\"submit\" id=\"submit-button\" class=\"button1\">" + translate( "Button_Submit" ) + "</button></div>" );
        appendLine( "</form>" );
        appendLine( "</div>" ); // end input-form
        appendLine( "<div class=\"app-version\">" + getContext().getVersionName() + "</div>" );

        appendLine( "<script>" );
        appendShareDeviceScript();
        appendLine( "</script>" );

        endBody();
        endPage();
        return build();
    }


    /**
     * Builds the page shown after sign-up: optional top image and title, the completion message
     * with %code% tokens filled from the new user's details, and a start button inside a form.
     */
    public String buildRegisteredPage( UserRecord newUser )
    {
        startPage();
        startHead();
        ProjectConfig config = getContext().getAppState().getProjectConfig();
        appendMetaTags();
        appendTitleTag();
        endHead();

        appendStyles();
        appendCommonStyles();
        appendBaseStyles();

        startBody( "user-registered" );

        String topImageName = config.getPreferences().getString( "top-image" );
        if( StringUtils.hasText( topImageName ) ) {
            String imagePath = resolveImagePath( topImageName );
            appendLine( "<div class=\"image-block\"><img class=\"top-image\" src=\"" + imagePath + "\" /></div>" );
        }

        ///////////////////////////////////////////////////////////////////////
        // title

        Translation inputTitle = config.getFeatures().getTexts( "Access_Registration_Completed_Title" );
        String titleText       = inputTitle != null ? inputTitle.getAnyText() : "";
        if( StringUtils.hasText( titleText ) ) {
            appendLine( "<div class=\"title\">" + titleText + "</div>" );
        }

        ///////////////////////////////////////////////////////////////////////
        // message

        Translation translation = config.getFeatures().getTexts( "Access_Registration_Completed_Message" );
        String messageText      = translation != null ? translation.getAnyText() : "";
        // With no user the message keeps its %code% tokens as written.
        if( newUser != null )
        {
            messageText = replaceUserPlaceholders( messageText, newUser );
        }

        for( String line : StringUtils.splitLines( expandText( messageText, "" ) ) )
        {
            if( StringUtils.isBlank( line ) )
            {
                appendLine( "<div class=\"blank-line\">&nbsp;</div>" );
            }
            else
            {
                appendLine( "<div class=\"text-line\">" + line + "</div>" );
            }
        }

        ///////////////////////////////////////////////////////////////////////
        // start button form

        appendLine( "<div class=\"input-form\">" );
        appendLine( "<form>" );
        appendLine( "<div class=\"button-block-center\"><button class=\"button1\" type=\"submit\" id=\"start-button\">" + translate( "Button_Start" ) + "</button></div>" );
        appendLine( "</form>" );
        appendLine( "</div>" ); // end input-form

        endBody();
        endPage();
        return build();
    }


    /**
     * Builds the page that displays a generated access code: the title, then
     * Access_Show_Code_Message with %access-code% replaced by the code block and share icon, then
     * the share script. Unlike the other pages it has no top image and no form. The title div is
     * written even when the title text is empty.
     */
    public String buildShowCodePage( String accessCode )
    {
        startPage();
        startHead();
        ProjectConfig config = getContext().getAppState().getProjectConfig();
        appendMetaTags();
        appendTitleTag();
        endHead();

        appendStyles();
        appendCommonStyles();
        appendBaseStyles();

        startBody( "user-access" );

        ///////////////////////////////////////////////////////////////////////
        // title

        Translation inputTitle = config.getFeatures().getTexts( "Access_Show_Code_Title" );
        String titleText       = inputTitle != null ? inputTitle.getAnyText() : "";
        appendLine( "<div class=\"title\">" + titleText + "</div>" );

        ///////////////////////////////////////////////////////////////////////
        // access code & message

        String code = StringUtils.formatCode( accessCode, 2 );
        Translation messageTransl = config.getFeatures().getTexts( "Access_Show_Code_Message" );
        // Without a translation the message is just the placeholder, so the code block is still
        // shown.
        String messageText = messageTransl != null ? messageTransl.getAnyText() : "%access-code%";

        String accessCodeBlockStyle = styledBlock( "" );
        String shareIconFloat = styledBlock( "share-icon-float-right" );
        String shareIcon = "<img src=\"" + getShareIconName() + "\" />";
        String strCode = accessCodeBlockStyle + shareIconFloat
                + "<span onclick=\"onShareAccessCode()\">" + shareIcon + "</span>"
                + lineBreak()
                + "<span class=\"access-code\">" + code + "</span>"
                + lineBreak();
        // Every occurrence of the exact %access-code% token gets the block.
        String structuredLines = messageText.replace( "%access-code%", strCode );
        String processedMessage = expandText( structuredLines, "" );
        for( String line : StringUtils.splitLines( processedMessage ) )
        {
            if( StringUtils.isBlank( line ) )
            {
                appendLine( "<div class=\"blank-line\">&nbsp;</div>" );
            }
            else
            {
                appendLine( "<div class=\"text-line\">" + line + "</div>" );
            }
        }

        appendLine( "</div>" );

        ///////////////////////////////////////////////////////////////////////

        appendLine( "<script>" );
        appendShareAccessScript();
        appendLine( "</script>" );

        endBody();
        endPage();
        return build();
    }


    /**
     * Lists each user in its own block: the non-empty detail values, HTML-escaped, then the date
     * formatted with the builder's locale when present. An empty list gives a page with only the
     * styles and an empty body.
     */
    public String buildUserListPage( UserList users )
    {
        startPage();
        startHead();
        appendMetaTags();
        appendTitleTag();
        endHead();

        appendStyles();
        appendCommonStyles();
        appendBaseStyles();

        startBody( "user-list" );

        for( UserRecord user : users )
        {
            appendLine( styledBlock( "user-block" ) );
            for( Detail field : user.getDetails() )
            {
                if( StringUtils.hasText( field.getValue() ) )
                {
                    // Detail values are escaped so markup characters in stored details show as
                    // text.
                    appendLine( wrapElement( "user-detail", escapeHtml( field.getValue() ) ) );
                }
            }
            if( user.hasDate() )
            {
                appendLine( wrapElement( "user-date", formatDate( user.getDate() ) ) );
            }
            appendLine( lineBreak() );
            appendLine( "</div>" ); // end user-block
        }
        endBody();
        endPage();
        return build();
    }
}
