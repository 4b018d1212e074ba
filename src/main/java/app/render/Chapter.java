/*
 * Builds self-contained pages for the layout chooser. Each public build method starts a fresh
 * document with fixed styles through startPage, adds one linked div per item with addItem, and
 * closes it with finish, returning the whole HTML. Items link to "I-" plus a running index, so the
 * index a tap returns depends on whether the clearing entry was written first. All pages share the
 * one buffer of the base class, so each call discards the previous page.
 */
package app.render;

import app.bible.Bible;
import app.bible.BibleReader;
import app.output.OutputFormat;
import app.settings.BookEntry;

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
            // The clearing entry is marked when no collection is selected.
            addItem("item", index++, "&mdash;", selected == null);
        }
        for (Bible collection : library.getBooks()) {
            // Compared by identity, so selected must be the same object that the library holds.
            addItem("item", index++, escapeHtml(collection.getTitle()), collection == selected);
        }
        return finish();
    }

    /**
     * One pane: the library's collections, by their place in the library, the one the one-pane
     * layout shows marked.
     */
    public String buildSingleTitle() {
        startPage();
        List<BookEntry> chosen = library.getAppSettings().getLayouts().getLayout(LayoutMode.SINGLE_PANE).getEntries();
        // Only the first entry of the one-pane layout counts, and with no entries nothing is
        // marked.
        Bible selected = chosen.isEmpty() ? null : library.findBook(chosen.get(0).getBookId());
        List<Bible> collections = library.getBooks();
        for (int i = 0; i < collections.size(); i++) {
            // There is no clearing entry here, so "I-0" is the library's first collection.
            addItem("item", i, escapeHtml(collections.get(i).getTitle()), collections.get(i) == selected);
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
     * A box for each pane, side by side, by the pane's number, with the collection it shows (a
     * dash for none, as in the list to choose from).
     */
    private String buildPanes(Bible... panes) {
        startPage();
        addLine("<div class=\"panes\">");
        for (int i = 0; i < panes.length; i++) {
            // Panes are never marked. Their links count from "I-0" by position, so the third pane
            // links to "I-2".
            addItem("pane", i, (panes[i] != null) ? escapeHtml(panes[i].getTitle()) : "&mdash;", false);
        }
        addLine("</div>");
        return finish();
    }

    private void startPage() {
        startDocument();
        addLine("<head>");
        appendMetaTags();
        appendAppHead();
        // addStyle writes into the same buffer, so these rules land inside this style element.
        addLine("<style type=\"text/css\">");
        addStyle(".panes { display: flex; }");
        addStyle(".pane { flex: 1; margin: 4px; border: 2px solid #808080; text-align: center; }");
        addStyle(".item { border-bottom: 1px solid #C0C0C0; }");
        addStyle(".pane a, .item a { display: block; padding: 12px; color: inherit; text-decoration: none; }");
        addStyle(".pane a { min-height: 72px; }");
        addStyle(".selected { background-color: #E8EEF4; font-weight: bold; }");
        addLine("</style>");
        addLine("</head>");
        addLine("<body class=\"layout\">");
    }

    private void addItem(String cls, int index, String html, boolean selected) {
        // Example: index 2, when selected, gives <div class="item selected"><a
        // href="I-2">...</a></div>.
        addLine(divWithContent(selected ? cls + " selected" : cls, "<a href=\"I-" + index + "\">" + html + "</a>"));
    }

    private String finish() {
        closeBody();
        closeDocument();
        return getContent();
    }
}
