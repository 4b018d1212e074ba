/*
 * Builds one HTML page in a shared buffer that subclasses fill by calling the protected steps in
 * document order: startPage clears and opens the document, then startHead, the meta and title
 * tags, endHead (which opens the style element), the style rules, startBody (which closes style
 * and head and opens the body), the body content, endBody, endPage, and finally build to take the
 * text. Each step only appends its own lines, so calling them out of that order gives unbalanced
 * markup. The inline helpers return fragments for the caller to place rather than appending them.
 */
package app.output;

import java.util.regex.Pattern;

/**
 * Writes one HTML page at a time for the app's web view, line by line. The head ends with the
 * page's style sheet: the style rules come after endHead, and startBody closes the sheet and the
 * head.
 */
public abstract class BasePageBuilder
{
    /**
     * A link in a configured text, "[caption](target)": group 1 the caption, group 2 the target.
     */
    private static final Pattern LINK_MACRO = Pattern.compile( "\\[([^\\]]+)\\]\\(([^)]+)\\)" );

    private final StringBuilder page = new StringBuilder();

    protected void appendLine( String line )
    {
        // Every line ends with Html.NEWLINE, so build returns newline-separated markup.
        page.append( line ).append( Html.NEWLINE );
    }

    protected void startPage()
    {
        // Clearing the buffer lets one builder write several pages in turn without earlier output
        // leaking into the next.
        page.setLength( 0 );
        appendLine( "<!DOCTYPE html>" );
        appendLine( "<html>" );
    }

    protected void startHead()
    {
        appendLine( "<head>" );
    }

    protected void appendMetaTags()
    {
        appendLine( "<meta charset=\"utf-8\" />" );
        appendLine( "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1, user-scalable=no\" />" );
    }

    protected void appendTitleTag()
    {
        appendLine( "<title></title>" );
    }

    protected void endHead()
    {
        // Opens the style element that startBody closes; appendBaseStyles and appendCommonStyles
        // must be called between the two.
        appendLine( "<style>" );
    }

    protected void appendBaseStyles()
    {
        appendLine( "body { margin: 0; padding: 16px; font-family: sans-serif; }" );
        appendLine( "img { max-width: 100%; }" );
    }

    protected void appendCommonStyles()
    {
        appendLine( ".title { font-size: 150%; font-weight: bold; text-align: center; margin-bottom: 12px; }" );
        appendLine( ".image-block, .button-block-center { text-align: center; margin: 12px 0; }" );
        appendLine( ".input-field input, .input-field select { width: 100%; font-size: 120%; margin-bottom: 8px; }" );
        appendLine( ".user-detail-description { color: #606060; }" );
        appendLine( ".button1 { width: 60%; } .button2 { width: 40%; }" );
        appendLine( ".device-id, .access-code { font-size: 200%; font-weight: bold; }" );
        appendLine( ".user-block { border-bottom: 1px solid #c0c0c0; padding: 8px 0; }" );
        appendLine( ".user-date, .app-version { color: #808080; }" );
    }

    protected void startBody( String cls )
    {
        appendLine( "</style>" );
        appendLine( "</head>" );
        appendLine( "<body class=\"" + cls + "\">" );
    }

    protected void endBody()
    {
        appendLine( "</body>" );
    }

    protected void endPage()
    {
        appendLine( "</html>" );
    }

    protected String build()
    {
        return page.toString();
    }

    /**
     * A configured text as HTML: each "[caption](target)" becomes a link, of the given class when
     * there is one.
     */
    protected String expandText( String text, String linkClass )
    {
        // linkClass must not be null, since isEmpty is called on it; an empty one gives a bare
        // <a>. For example, "nav" with "[Home](index.html)" gives <a class="nav"
        // href="index.html">Home</a>.
        String cls = linkClass.isEmpty() ? "" : " class=\"" + linkClass + "\"";
        // $2 is the target and $1 the caption. A caption cannot contain "]" and a target cannot
        // contain ")"; a "[" without a following "](...)" is left as it is.
        return LINK_MACRO.matcher( text ).replaceAll( "<a" + cls + " href=\"$2\">$1</a>" );
    }

    /**
     * Image names are relative to the page's base, the assets.
     */
    protected String resolveImagePath( String name )
    {
        // Returns the name unchanged, since the page's base already points at the assets.
        return name;
    }

    protected String wrapElement( String cls, String text )
    {
        return "<div class=\"" + cls + "\">" + text + "</div>";
    }

    /**
     * Opens a block of the class; the caller closes it.
     */
    protected String styledBlock( String cls )
    {
        return "<div class=\"" + cls + "\">";
    }

    protected String lineBreak()
    {
        return "<br />";
    }

    protected String translate( String key )
    {
        // Delegates to Html.translate, so subclasses get localized strings through the builder.
        return Html.translate( key );
    }
}
