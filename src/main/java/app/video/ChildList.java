/*
 * findOrCreate returns the placement with that hook and reference, or else appends a new one and
 * returns it, so each pair appears only once.
 */
package app.video;

import java.util.ArrayList;

public class ChildList extends ArrayList<IndexTerm> {

  public IndexTerm findOrCreate(HookPoint hook, String ref) {
    for (IndexTerm term : this) {
      if (term.getHook() == hook && term.getRef().equals(ref)) {
        return term;
      }
    }
    IndexTerm term = new IndexTerm(hook, ref);
    add(term);
    return term;
  }
}
