package app.video;

import java.util.ArrayList;

public class ChildList extends ArrayList<IndexTerm> {
}
