/*
 * Holds a shadow colour, an outline colour and an integer x/y offset, with a ColorMode that starts
 * as NONE. Colours arrive either as Color objects or as strings parsed through
 * StringUtils.parseFloats, and every colour setter switches the mode to CUSTOM, even when the
 * colour it stores is null.
 */
package app.caption;

import app.util.StringUtils;

import java.util.List;

public class ColorSettings {
  private int offsetX;
  private int offsetY;
  private ColorMode mode = ColorMode.NONE;
  private Color shadowColor = null;
  private Color outlineColor = null;

  public ColorSettings() {
  }

  /**
   * The mode ends as CUSTOM even if neither string parses.
   */
  public ColorSettings(String shadowColorHex, String outlineColorHex) {
    setShadowColorHex(shadowColorHex);
    setOutlineColorHex(outlineColorHex);
    setMode(ColorMode.CUSTOM);
  }

  /**
   * Only exactly four floats make a Color, passed in order as red, green, blue and the fourth
   * argument; any other count returns null, which the calling setter then stores as the colour.
   */
  private Color parseColor(String colorHex) {
    List<Float> colors = StringUtils.parseFloats(colorHex);
    if (colors.size() == 4) {
      return new Color(colors.get(0), colors.get(1), colors.get(2), colors.get(3));
    }
    return null;
  }

  public Color getOutlineColor() {
    return outlineColor;
  }

  public int getOffsetY() {
    return offsetY;
  }

  public int getOffsetX() {
    return offsetX;
  }

  public ColorMode getMode() {
    return mode;
  }

  public Color getShadowColor() {
    return shadowColor;
  }

  public boolean hasOutlineColor() {
    return outlineColor != null;
  }

  public boolean hasShadowColor() {
    return shadowColor != null;
  }

  public void setOutlineColorHex(String outlineColorHex) {
    setOutlineColor(parseColor(outlineColorHex));
  }

  public void setOutlineColor(Color outlineColor) {
    this.outlineColor = outlineColor;
    this.setMode(ColorMode.CUSTOM);
  }

  public void setOffsetY(int offsetY) {
    this.offsetY = offsetY;
  }

  public void setOffsetX(int offsetX) {
    this.offsetX = offsetX;
  }

  public void setMode(ColorMode mode) {
    this.mode = mode;
  }

  public void setShadowColorHex(String shadowColorHex) {
    setShadowColor(parseColor(shadowColorHex));
  }

  public void setShadowColor(Color shadowColor) {
    this.shadowColor = shadowColor;
    this.setMode(ColorMode.CUSTOM);
  }

}
