/*
 * Builds the title page from the collection, book and chapter label. Each link is styled with
 * values read from the app settings through the BibleReader, one setting key per selector.
 */
package app.html;

import app.bible.Bible;
import app.bible.BibleReader;
import app.bible.Book;
import app.util.StringUtils;

/**
 * The HTML of the toolbar's title: the book's title and the chapter label, each a link to its
 * selector ("B" for the book, "C" for the chapter), in the colours and fonts of the selector
 * styles, in the collection's direction.
 */
public class TitleBuilder {
    private final BibleReader library;

    public TitleBuilder(BibleReader library) {
        this.library = library;
    }

    public String buildTitle(Bible collection, Book book, String chapterLabel) {
        // The direction is rtl only when a collection is given and it is right-to-left, so a null
        // collection gives ltr. nowrap keeps the title on one line.
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"/></head><body dir=\"")
                .append(collection != null && collection.isRightToLeft() ? "rtl" : "ltr")
                .append("\" style=\"margin:0; white-space:nowrap;\">");
        appendSelector(html, "B", book.getTitle(), "ui.selector.book");
        // With an empty chapter label the title is the book link alone, with no trailing space.
        if (StringUtils.isNotEmpty(chapterLabel)) {
            html.append(" ");
            appendSelector(html, "C", chapterLabel, "ui.selector.chapter");
        }
        return html.append("</body></html>").toString();
    }

    private void appendSelector(StringBuilder html, String selector, String text, String style) {
        html.append("<a href=\"").append(selector).append("\" style=\"text-decoration:none; color:")
                .append(styleValue(style, "color", "inherit")).append("; font-family:")
                .append(styleValue(style, "font-family", "inherit")).append(";\">")
                .append(text).append("</a>");
    }

    /**
     * Reads the property from the app settings under the style's key. An empty value falls back,
     * so a book selector with no colour set gets "color:inherit" and takes the surrounding colour.
     */
    private String styleValue(String style, String property, String fallback) {
        String value = library.getAppSettings().getStringValue(style, property);
        return StringUtils.isNotEmpty(value) ? value : fallback;
    }
}
