/*
 * The animations available between pages.
 */
package app.settings;

/**
 * How one page gives way to the next in the pager.
 */
public enum TransitionType {
	SLIDE, FADE, SLIDE_OVER
}
