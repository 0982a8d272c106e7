/*
 * Set of text styling attributes in which -1, null, false presence flags or Float.MAX_VALUE mean
 * unset. inherit fills each unset attribute from another style, so a style keeps its own values
 * and takes only the missing ones.
 */
package unnamed;

import android.text.Layout;

public final class TextStyle {
    public int lineThroughFlag;
    public int underlineFlag;
    public int italicFlag;
    public int fontWeight;
    public String fontFamily;
    public String id;
    public int fontColor;
    /**
     * Colours carry separate presence flags because every int is a valid colour value, leaving no
     * spare sentinel.
     */
    public boolean hasFontColor;
    public int fontSizeUnit;
    public int textCombine;
    public Layout.Alignment textAlignment;
    public Layout.Alignment multilineAlignment;
    public int rubyPosition;
    public float fontSize;
    public RubyInfo rubyText;
    public float shearPercentage;
    public String language;
    public String textEmphasis;
    public int backgroundColor;
    public boolean hasBackgroundColor;
    public int verticalAlignment;

    /**
     * The -1 and Float.MAX_VALUE starts mark those attributes unset; fontSize and the colours
     * start at 0 and rely on fontSizeUnit and the presence flags instead.
     */
    public TextStyle() {
        this.fontWeight = -1;
        this.italicFlag = -1;
        this.underlineFlag = -1;
        this.lineThroughFlag = -1;
        this.fontSizeUnit = -1;
        this.verticalAlignment = -1;
        this.textCombine = -1;
        this.rubyPosition = -1;
        shearPercentage = Float.MAX_VALUE;
    }

    /**
     * A null other does nothing, and id is the only field never taken. For int fields, copying
     * another style's -1 leaves the field unset, so a later call can still fill it.
     */
    public final void inherit(TextStyle other) {
        if (other != null) {
            if (!this.hasFontColor && other.hasFontColor) {
                this.fontColor = other.fontColor;
                this.hasFontColor = true;
            }
            if (this.underlineFlag == -1) {
                this.underlineFlag = other.underlineFlag;
            }
            if (this.lineThroughFlag == -1) {
                this.lineThroughFlag = other.lineThroughFlag;
            }
            if (this.fontFamily == null && other.fontFamily != null) {
                this.fontFamily = other.fontFamily;
            }
            if (this.fontWeight == -1) {
                this.fontWeight = other.fontWeight;
            }
            if (this.italicFlag == -1) {
                this.italicFlag = other.italicFlag;
            }
            if (this.textCombine == -1) {
                this.textCombine = other.textCombine;
            }
            if (this.textAlignment == null && other.textAlignment != null) {
                this.textAlignment = other.textAlignment;
            }
            if (this.multilineAlignment == null && other.multilineAlignment != null) {
                this.multilineAlignment = other.multilineAlignment;
            }
            if (this.rubyPosition == -1) {
                this.rubyPosition = other.rubyPosition;
            }
            if (this.fontSizeUnit == -1) {
                // Size travels with its unit. With unit -1 here and other's unit 1 and size 12,
                // both are copied; if a unit is already set, this size stays even if other's
                // differs.
                this.fontSizeUnit = other.fontSizeUnit;
                this.fontSize = other.fontSize;
            }
            if (this.rubyText == null) {
                this.rubyText = other.rubyText;
            }
            if (this.shearPercentage == Float.MAX_VALUE) {
                this.shearPercentage = other.shearPercentage;
            }
            if (this.language == null) {
                this.language = other.language;
            }
            if (this.textEmphasis == null) {
                this.textEmphasis = other.textEmphasis;
            }
            if (!this.hasBackgroundColor && other.hasBackgroundColor) {
                this.backgroundColor = other.backgroundColor;
                this.hasBackgroundColor = true;
            }
            if (this.verticalAlignment == -1 && other.verticalAlignment != -1) {
                this.verticalAlignment = other.verticalAlignment;
            }
        }
    }
}
