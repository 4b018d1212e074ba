/*
 * One callback that hands the host the tapped selector's string, in the form TitleBarView passes
 * it on.
 */
package app.common;

/**
 * Told when a selector of the title bar is tapped. The selector string names what it selects:
 * it ends in "B" for the book and in "C" for the chapter.
 */
public interface SelectorClickListener {
    void onSelectorClicked(String selector);
}
