/*
 * Plain mutable holder for a colour's hue, saturation and lightness, which HslConverter.rgbToHsl
 * writes and hslToRgb reads; the setters store values without checking their ranges.
 */
package app.color;

/**
 * A colour as hue (degrees, 0 to 360), saturation and lightness (0 to 1).
 */
public class HslColor {
    private float hue;
    private float saturation;
    private float lightness;

    public float getHue() {
        return hue;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getLightness() {
        return lightness;
    }

    /**
     * Reads the same field as getLightness.
     */
    public float lightness() {
        return lightness;
    }

    public void setLightness(float lightness) {
        this.lightness = lightness;
    }
}
