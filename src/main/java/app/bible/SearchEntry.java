/*
 * Holds one search hit built by Book.collectSearchEntries: the page number, that page's text, and
 * the matched item value as context; hasText is true only for non-empty text.
 */
package app.bible;

import app.util.StringUtils;

public class SearchEntry {

    private int page;
    private String text;
    private String context;

    public int getPage() {
        return page;
    }

    public String getText() {
        return text;
    }

    public String getContext() {
        return context;
    }

    public boolean hasText() {
        return StringUtils.isNotEmpty(text);
    }

    public void setPage(int page) {
        this.page = page;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setContext(String context) {
        this.context = context;
    }

}
