/*
 * Holds the settings of a two-layer picture: a colour and an inset set from outside, plus two Cue
 * objects created with it.
 */
package app.images;

import app.caption.Cue;

/**
 * A foreground image, inset by a percentage, over a background image or colour.
 */
public class ImageLayers {
  private String color = "";
  private float inset;
  /**
   * Both cues are final and created here, so the getters always return the same objects for
   * callers to fill.
   */
  private final Cue foreground = new Cue();
  private final Cue background = new Cue();

  public void setColor(String color) {
    this.color = color;
  }

  public void setInset(float inset) {
    this.inset = inset;
  }

  public Cue getForeground() {
    return foreground;
  }

  public Cue getBackground() {
    return background;
  }
}
