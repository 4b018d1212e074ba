/*
 * Mutable holder of red, green and blue float components set by the constructor.
 */
package app.caption;

public class Color {
  public float red;
  public float green;
  public float blue;

  public Color(float r, float g, float b, float a) {
    this.red = r;
    this.green = g;
    this.blue = b;
  }
}
