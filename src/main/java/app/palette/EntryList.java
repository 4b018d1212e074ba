package app.palette;

import app.index.IndexField;

import java.util.ArrayList;

/**
 * The colour themes of the app.
 */
public class EntryList extends ArrayList<IndexField> {
}
