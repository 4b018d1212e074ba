package app.render;

import app.bible.Bible;
import app.bible.BibleReader;
import app.output.OutputFormat;

import java.util.List;

/**
 * Writes the pages of the layout screen: the collections shown in the panes of a layout, and the
 * collections to choose one from. Each choice links to "I-" and its number.
 */
public class Chapter extends BaseExporter {

    private final BibleReader library;

    public Chapter(BibleReader library, OutputFormat outputFormat) {
        super(outputFormat);
        this.library = library;
    }

    /**
     * The library's collections, the selected one marked. With the clearing entry, "I-0" leaves
     * the pane empty and the collections follow from "I-1".
     */
    public String buildLayout(boolean withClearEntry, Bible selected) {
        startPage();
        int index = 0;
        if (withClearEntry) {
            addItem("item", index++, "&mdash;", selected == null);
        }
        for (Bible collection : library.getBooks()) {
            addItem("item", index++, escapeHtml(collection.getTitle()), collection == selected);
        }
        return finish();
    }

    /**
     * One pane: the library's collections, by their place in the library.
     */
    public String buildSingleTitle() {
        startPage();
        List<Bible> collections = library.getBooks();
        for (int i = 0; i < collections.size(); i++) {
            addItem("item", i, escapeHtml(collections.get(i).getTitle()), false);
        }
        return finish();
    }

    public String buildTwoTitle(Bible first, Bible second) {
        return buildPanes(first, second);
    }

    public String buildThreeTitle(Bible first, Bible second, Bible third) {
        return buildPanes(first, second, third);
    }

    /**
     * A box for each pane, by the pane's number, with the collection it shows (empty for none).
     */
    private String buildPanes(Bible... panes) {
        startPage();
        for (int i = 0; i < panes.length; i++) {
            addItem("pane", i, (panes[i] != null) ? escapeHtml(panes[i].getTitle()) : "", false);
        }
        return finish();
    }

    private void startPage() {
        startDocument();
        addLine("<head>");
        appendMetaTags();
        appendAppHead();
        addLine("</head>");
        addLine("<body class=\"layout\">");
    }

    private void addItem(String cls, int index, String html, boolean selected) {
        addLine(divWithContent(selected ? cls + " selected" : cls, "<a href=\"I-" + index + "\">" + html + "</a>"));
    }

    private String finish() {
        closeBody();
        closeDocument();
        return getContent();
    }
}
