/*
 * A named subclass of ObjectList that adds no members of its own.
 */
package app.screens;

import app.util.ObjectList;

public class PageStyleList extends ObjectList {
}
