/*
 * Lists lexical models in creation order; createLexicalModel builds and appends one even when its
 * id is already present.
 */
package app.keyboard;

import java.util.ArrayList;

/**
 * The lexical models of the app.
 */
public class LexicalModelList extends ArrayList<LexicalModel> {

  public LexicalModel createLexicalModel(String id) {
    LexicalModel model = new LexicalModel(id);
    add(model);
    return model;
  }
}
