// Stand-in for GeckoLib's Color: ARGB colour value
package software.bernie.geckolib.core.object;

/**
 * Has only WHITE and the RGBA factories and channel getters, while GeckoLib's Color also has more
 * colour constants and HSB and brighter or darker helpers.
 */
public class Color {
    public static final Color WHITE = new Color(0xFFFFFFFF);

    private final int argb;

    public Color(int argb) {
        this.argb = argb;
    }

    public static Color ofRGBA(float red, float green, float blue, float alpha) {
        return ofRGBA((int) (red * 255 + 0.5F), (int) (green * 255 + 0.5F), (int) (blue * 255 + 0.5F),
                (int) (alpha * 255 + 0.5F));
    }

    public static Color ofRGBA(int red, int green, int blue, int alpha) {
        return new Color((alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF);
    }

    public int getColor() {
        return this.argb;
    }

    public int getAlpha() {
        return this.argb >>> 24;
    }

    public int getRed() {
        return this.argb >> 16 & 0xFF;
    }

    public int getGreen() {
        return this.argb >> 8 & 0xFF;
    }

    public int getBlue() {
        return this.argb & 0xFF;
    }

    public float getAlphaFloat() {
        return getAlpha() / 255F;
    }

    public float getRedFloat() {
        return getRed() / 255F;
    }

    public float getGreenFloat() {
        return getGreen() / 255F;
    }

    public float getBlueFloat() {
        return getBlue() / 255F;
    }
}
