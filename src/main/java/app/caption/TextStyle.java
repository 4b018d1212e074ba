/*
 * Holds the mutable settings for drawing caption text on a picture: font, size, colour, effect,
 * margins, padding, background image and picture adjustments, plus the video size that unit
 * conversions read. Sizes kept with a SizeUnit become pixels either as they are for PIXELS or, for
 * PERCENT, scaled by the video width through percentToWidth, so setVideoWidth has to run before
 * any pixel getter or a PIXELS setLineSpacing, or the results come out 0. copyFrom carries style
 * from another instance, and the rest are plain getters and setters with defaults in the field
 * initialisers.
 */
package app.caption;

import app.util.StringUtils;

public class TextStyle {
  /**
   * Zero until setVideoWidth; while it is zero every PERCENT conversion yields 0 pixels.
   */
  private int videoWidth;
  /**
   * Read only by percentToHeight; each pixel getter here scales by the width instead.
   */
  private int videoHeight;
  /**
   * 0 means unset; hasLineCount is true only for positive counts.
   */
  private int lineCount = 0;
  private boolean outlined = false;
  /**
   * Stored without a unit and never converted to pixels in this class.
   */
  private float horizontalMargin = 8;
  private float verticalMargin = 8;
  private SizeUnit verticalMarginUnit = SizeUnit.PERCENT;
  private BorderType borderType = BorderType.NONE;
  /**
   * Stored without a unit, default 84; no pixel conversion here reads it.
   */
  private float width = 84;
  private int leftMargin = 0;
  private SizeUnit leftMarginUnit = SizeUnit.PERCENT;
  private Alignment alignment = Alignment.CENTER;
  private boolean bold = false;
  private boolean italic = false;
  /**
   * Kept as a "#RRGGBB" string; setColor takes an int and formats it.
   */
  private String color = "#FFFFFF";
  private int opacity = 100;
  private float outlineSize = 7;
  /**
   * Like the outline size, a percent font size is scaled by the width.
   */
  private float fontSize = 5;
  private SizeUnit fontSizeUnit = SizeUnit.PERCENT;
  private SizeUnit outlineSizeUnit = SizeUnit.PERCENT;
  private float shadowSize = 0;
  private EffectType effect = EffectType.GLOW;
  private float effectStrength = 0.15f;
  private boolean visible = true;
  private int effectOpacity = 75;
  private boolean boxed = false;
  private boolean framed = false;
  private int paddingLeft = 0;
  private int paddingRight = 0;
  private int paddingTop = 0;
  private int paddingBottom = 0;
  /**
   * fontSource and fontPath change together through setFont.
   */
  private FontSource fontSource = FontSource.ASSETS;
  private String fontPath;
  /**
   * Null by default, so hasFontFamily starts false.
   */
  private String fontFamily = null;
  private String label;
  private FontSource backgroundSource = FontSource.ASSETS;
  private String backgroundPath;
  private boolean referenceBold = false;
  private boolean referenceItalic = false;
  /**
   * 100 means the same size as the text.
   */
  private int referenceSize = 100;
  private int blur = 0;
  private int brightness = 0;
  private int contrast = 0;
  private int saturation = 0;
  private float letterSpacing = 0;
  private int lineSpacing = 0;
  private VerticalAlignment verticalAlignment = VerticalAlignment.NONE;

  /**
   * Keeps only the low 24 bits as six upper-case hex digits, so 0xFF00FF00 gives "#00FF00" and
   * 0x12 gives "#000012".
   */
  private String toHexColor(int color) {
    return String.format("#%06X", (0xFFFFFF & color));
  }

  public float getWidth() {
    return width;
  }

  public BorderType getBorderType() {
    return borderType;
  }

  public float getHorizontalMargin() {
    return horizontalMargin;
  }

  public float getVerticalMargin() {
    return verticalMargin;
  }

  /**
   * PIXELS truncates the float; PERCENT scales by the video width, not the height, so the default
   * 8 at width 1920 gives (int) 153.6 = 153; another unit falls through to 0.
   */
  public int getVerticalMarginPx() {
    switch (getVerticalMarginUnit()) {
      case PIXELS:
        return (int) verticalMargin;
      case PERCENT:
        return percentToWidth(verticalMargin);
    }
    return 0;
  }

  public SizeUnit getVerticalMarginUnit() {
    return verticalMarginUnit;
  }

  public boolean hasFontFamily() {
    return StringUtils.isNotEmpty(this.fontFamily);
  }

  public boolean hasFontPath() {
    return StringUtils.isNotEmpty(fontPath);
  }

  public boolean hasLineCount() {
    return lineCount > 0;
  }

  /**
   * Any side that is not zero counts, negative values included.
   */
  public boolean hasPadding() {
    return (paddingLeft != 0 || paddingRight != 0 || paddingTop != 0 || paddingBottom != 0);
  }

  public boolean isBold() {
    return bold;
  }

  public boolean isItalic() {
    return italic;
  }

  public boolean isOutlined() {
    return outlined;
  }

  public boolean isBoxed() {
    return boxed;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isFramed() {
    return framed;
  }

  public void setBold(boolean bold) {
    this.bold = bold;
  }

  public void setPaddingBottom(int paddingBottom) {
    this.paddingBottom = paddingBottom;
  }

  public void setPaddingLeft(int paddingLeft) {
    this.paddingLeft = paddingLeft;
  }

  public void setPaddingRight(int paddingRight) {
    this.paddingRight = paddingRight;
  }

  /**
   * Sets source and path together; hasFontPath then depends only on whether the path is non-empty.
   */
  public void setFont(FontSource source, String path) {
    fontSource = source;
    fontPath = path;
  }

  public void setVideoWidth(int videoWidth) {
    this.videoWidth = videoWidth;
  }

  public void setPaddingTop(int paddingTop) {
    this.paddingTop = paddingTop;
  }

  public void setVideoHeight(int videoHeight) {
    this.videoHeight = videoHeight;
  }

  public void setItalic(boolean italic) {
    this.italic = italic;
  }

  public void setShadowSize(float shadowSize) {
    this.shadowSize = shadowSize;
  }

  /**
   * Copies the style fields one by one, reading fontSizeUnit directly as it has no getter;
   * videoWidth, videoHeight, lineCount, outlined, fontPath and label stay as they were, so the
   * copy keeps its own video size and its pixel getters can differ from other's.
   */
  public void copyFrom(TextStyle other) {
    horizontalMargin = other.getHorizontalMargin();
    verticalMargin = other.getVerticalMargin();
    verticalMarginUnit = other.getVerticalMarginUnit();
    borderType = other.getBorderType();
    width = other.getWidth();
    leftMargin = other.getLeftMargin();
    leftMarginUnit = other.getLeftMarginUnit();
    alignment = other.getAlignment();
    bold = other.isBold();
    italic = other.isItalic();
    color = other.getColor();
    opacity = other.getOpacity();
    outlineSize = other.getOutlineSize();
    outlineSizeUnit = other.getOutlineSizeUnit();
    fontSize = other.getFontSize();
    fontSizeUnit = other.fontSizeUnit;
    shadowSize = other.getShadowSize();
    effect = other.getEffect();
    effectStrength = other.getEffectStrength();
    visible = other.isVisible();
    effectOpacity = other.getEffectOpacity();
    boxed = other.isBoxed();
    framed = other.isFramed();
    paddingLeft = other.getPaddingLeft();
    paddingRight = other.getPaddingRight();
    paddingTop = other.getPaddingTop();
    paddingBottom = other.getPaddingBottom();
    fontSource = other.getFontSource();
    fontFamily = other.getFontFamily();
    backgroundSource = other.getBackgroundSource();
    backgroundPath = other.getBackgroundPath();
    referenceBold = other.isReferenceBold();
    referenceItalic = other.isReferenceItalic();
    referenceSize = other.getReferenceSize();
    blur = other.getBlur();
    brightness = other.getBrightness();
    contrast = other.getContrast();
    saturation = other.getSaturation();
    letterSpacing = other.getLetterSpacing();
    lineSpacing = other.getLineSpacing();
    verticalAlignment = other.getVerticalAlignment();
  }

  /**
   * Unit and value are set together because getLeftMarginPixels reads the value by its unit.
   */
  public void setLeftMargin(SizeUnit unit, int margin) {
    leftMarginUnit = unit;
    leftMargin = margin;
  }

  public String getFontFamily() {
    return fontFamily;
  }

  public void setLineCount(int lineCount) {
    this.lineCount = lineCount;
  }

  public int getPaddingBottom() {
    return paddingBottom;
  }

  public void setFramed(boolean framed) {
    this.framed = framed;
  }

  public int getPaddingLeft() {
    return paddingLeft;
  }

  public void setEffectOpacity(int effectOpacity) {
    this.effectOpacity = effectOpacity;
  }

  public int getPaddingRight() {
    return paddingRight;
  }

  public void setEffect(EffectType type) {
    this.effect = type;
  }

  public FontSource getFontSource() {
    return fontSource;
  }

  public void setEffectStrength(float effectStrength) {
    this.effectStrength = effectStrength;
  }

  public String getFontPath() {
    return fontPath;
  }

  public void setAlignment(Alignment alignment) {
    this.alignment = alignment;
  }

  public int getVideoWidth() {
    return videoWidth;
  }

  /**
   * toHexColor drops the top 8 bits, so getColor never shows them; opacity is a separate field.
   */
  public void setColor(int color) {
    this.color = toHexColor(color);
  }

  public int getPaddingTop() {
    return paddingTop;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public int getVideoHeight() {
    return videoHeight;
  }

  public void setOpacity(int opacity) {
    this.opacity = opacity;
  }

  public float getShadowSize() {
    return shadowSize;
  }

  /**
   * Unit and size go together; getOutlineSizePx picks the conversion by the unit.
   */
  public void setOutlineSize(SizeUnit unit, float size) {
    outlineSizeUnit = unit;
    outlineSize = size;
  }

  public int getLeftMargin() {
    return leftMargin;
  }

  public void setWidth(float width) {
    this.width = width;
  }

  /**
   * Uses the width passed in rather than videoWidth; integer math multiplies before dividing, so
   * 10 percent of 1925 is 19250 / 100 = 192.
   */
  public int getLeftMarginPixels(int videoWidth) {
    switch (getLeftMarginUnit()) {
      case PIXELS:
        return getLeftMargin();
      case PERCENT:
        return getLeftMargin() * videoWidth / 100;
    }
    return 0;
  }

  public void setBorderType(BorderType borderType) {
    this.borderType = borderType;
  }

  public SizeUnit getLeftMarginUnit() {
    return leftMarginUnit;
  }

  public void setHorizontalMargin(float horizontalMargin) {
    this.horizontalMargin = horizontalMargin;
  }

  public int getLineCount() {
    return lineCount;
  }

  /**
   * Sets unit and value together; getVerticalMarginPx converts by the unit.
   */
  public void setVerticalMargin(SizeUnit unit, float margin) {
    verticalMarginUnit = unit;
    verticalMargin = margin;
  }

  /**
   * Converts a percentage value to a pixel value based on the video height
   */
  public int percentToHeight(float percent) {
    // The float product is truncated toward zero: 33.3 percent of 1080 is 359.64, returned as 359.
    return (int) (percent * videoHeight / 100);
  }

  /**
   * Converts a percentage value to a pixel value based on the video width
   */
  public int percentToWidth(float percent) {
    // The default font size 5 at width 1920 gives 96; width 0 gives 0 for any percent.
    return (int) (percent * videoWidth / 100);
  }

  public EffectType getEffect() {
    return effect;
  }

  /**
   * Reverse of percentToWidth without truncation: 96 pixels at width 1920 give 5.0; at width 0 the
   * double division gives Infinity, or NaN for 0 pixels.
   */
  public float pixelsToPercentWidth(int pixels) {
    return (float) (pixels * 100d / videoWidth);
  }

  public Alignment getAlignment() {
    return alignment;
  }

  public String getColor() {
    return color;
  }

  public String getLabel() {
    return label;
  }

  public int getOpacity() {
    return opacity;
  }

  public float getOutlineSize() {
    return outlineSize;
  }

  /**
   * Same conversion as the vertical margin: the default 7 percent at width 1920 gives 134 (134.4
   * truncated); other units give 0.
   */
  public int getOutlineSizePx() {
    switch (getOutlineSizeUnit()) {
      case PIXELS:
        return (int) outlineSize;
      case PERCENT:
        return percentToWidth(outlineSize);
      default:
        return 0;
    }
  }

  public SizeUnit getOutlineSizeUnit() {
    return outlineSizeUnit;
  }

  public float getEffectStrength() {
    return effectStrength;
  }

  public int getEffectOpacity() {
    return effectOpacity;
  }

  public void setBoxed(boolean boxed) {
    this.boxed = boxed;
  }

  /**
   * Unit and size go together; getFontSizePx and a later PIXELS setLineSpacing read both.
   */
  public void setFontSize(SizeUnit unit, float size) {
    fontSizeUnit = unit;
    fontSize = size;
  }

  public float getFontSize() {
    return fontSize;
  }

  /**
   * Any unit other than PIXELS counts as percent of the width here, while the switch-based pixel
   * getters return 0 for units they don't list; 5 percent at 1280 gives 64.
   */
  public int getFontSizePx() {
    return (fontSizeUnit == SizeUnit.PIXELS) ? (int) fontSize : percentToWidth(fontSize);
  }

  public void setFontFamily(String fontFamily) {
    this.fontFamily = fontFamily;
  }

  /**
   * The picture the text is drawn on: an image of the assets or a file of the device.
   */
  public void setBackground(FontSource source, String path) {
    backgroundSource = source;
    backgroundPath = path;
  }

  /**
   * Only the path decides; the background source is not checked.
   */
  public boolean hasBackground() {
    return StringUtils.isNotEmpty(backgroundPath);
  }

  public FontSource getBackgroundSource() {
    return backgroundSource;
  }

  public String getBackgroundPath() {
    return backgroundPath;
  }

  public boolean isReferenceBold() {
    return referenceBold;
  }

  public void setReferenceBold(boolean referenceBold) {
    this.referenceBold = referenceBold;
  }

  public boolean isReferenceItalic() {
    return referenceItalic;
  }

  public void setReferenceItalic(boolean referenceItalic) {
    this.referenceItalic = referenceItalic;
  }

  /**
   * The reference's font size in percent of the text's.
   */
  public int getReferenceSize() {
    return referenceSize;
  }

  public void setReferenceSize(int referenceSize) {
    this.referenceSize = referenceSize;
  }

  /**
   * The blur of the picture in percent of its width.
   */
  public int getBlur() {
    return blur;
  }

  public void setBlur(int blur) {
    this.blur = blur;
  }

  /**
   * The picture's brightness, contrast and saturation changes, -100 to 100 (0 leaves it).
   */
  public int getBrightness() {
    return brightness;
  }

  public void setBrightness(int brightness) {
    this.brightness = brightness;
  }

  public int getContrast() {
    return contrast;
  }

  public void setContrast(int contrast) {
    this.contrast = contrast;
  }

  public int getSaturation() {
    return saturation;
  }

  public void setSaturation(int saturation) {
    this.saturation = saturation;
  }

  /**
   * Whether the picture is changed before the text is drawn on it.
   */
  public boolean isImageAdjusted() {
    // Blur counts only when positive, while brightness, contrast and saturation count when
    // non-zero in either direction.
    return (blur > 0) || (brightness != 0) || (contrast != 0) || (saturation != 0);
  }

  /**
   * In ems, as Paint takes it.
   */
  public float getLetterSpacing() {
    return letterSpacing;
  }

  public void setLetterSpacing(float letterSpacing) {
    this.letterSpacing = letterSpacing;
  }

  /**
   * The space added between lines, in percent of the font size.
   */
  public int getLineSpacing() {
    return lineSpacing;
  }

  /**
   * PIXELS is turned into percent of the current pixel font size with integer division, e.g. 12 px
   * with a 48 px font stores 12 * 100 / 48 = 25; fontSize and videoWidth must be set first, and
   * while getFontSizePx is 0 Math.max divides by 1, storing 1200 for 12 px. Other units store the
   * value unchanged.
   */
  public void setLineSpacing(SizeUnit unit, int lineSpacing) {
    this.lineSpacing = (unit == SizeUnit.PIXELS) ? lineSpacing * 100 / Math.max(1, getFontSizePx()) : lineSpacing;
  }

  /**
   * CENTER centres the text in the picture's height; NONE puts it at its vertical margin.
   */
  public VerticalAlignment getVerticalAlignment() {
    return verticalAlignment;
  }

  public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
    this.verticalAlignment = verticalAlignment;
  }
}
