/*
 * Holds CuePlacement entries along with a width and height stored beside them; addPlacement
 * creates and appends one for an edge and orientation.
 */
package app.caption;

import java.util.ArrayList;

public class PlacementList extends ArrayList<CuePlacement> {
  private int width;
  private int height;

  public PlacementList() {

  }

  public CuePlacement addPlacement(ScreenEdge edge, Orientation orientation) {
    CuePlacement p = new CuePlacement(edge, orientation);
    add(p);
    return p;
  }

  /**
   * Returns the first match on both edge and orientation, or null; addPlacement allows duplicates,
   * so later ones are never returned here.
   */
  public CuePlacement findPlacement(ScreenEdge edge, Orientation ori) {
    for (CuePlacement p : this) {
      if (p.getEdge() == edge && p.getOrientation() == ori) {
        return p;
      }
    }
    return null;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setHeight(int height) {
    this.height = height;
  }
}
