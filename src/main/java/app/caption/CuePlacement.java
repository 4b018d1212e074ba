/*
 * A Cue carrying a screen edge and an orientation; its Cue part gets an empty string and two
 * zeros.
 */
package app.caption;

public class CuePlacement extends Cue {
  private ScreenEdge edge;
  private Orientation orientation;

  public CuePlacement(ScreenEdge edge, Orientation orientation) {
    super("", 0, 0);
    this.edge = edge;
    this.orientation = orientation;
  }

  public Orientation getOrientation() {
    return orientation;
  }

  public ScreenEdge getEdge() {
    return edge;
  }
}
