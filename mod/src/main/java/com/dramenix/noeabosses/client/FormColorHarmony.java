/*
 * Converts packed 0xRRGGBB colours to and from HSV and builds harmony palettes by rotating hue.
 * palettes calls rotate, which goes through fromRgb, shifts the hue, then calls toRgb.
 * readableText picks near-black or white text by weighted luminance. The alpha byte is ignored on
 * input and never produced by toRgb, and no state is kept.
 */
package com.dramenix.noeabosses.client;

import java.util.List;

/** Pure HSV helpers for palette suggestions. Hue is in degrees; saturation and value are in [0, 1]. */
public final class FormColorHarmony {
    public record Hsv(float hue, float saturation, float value) {}
    public record Palette(String name, List<Integer> colors) {
        public Palette {
            // List.copyOf stores an unmodifiable copy of the colour list and rejects null entries.
            colors = List.copyOf(colors);
        }
    }

    private FormColorHarmony() {}

    public static Hsv fromRgb(final int rgb) {
        final float r = ((rgb >>> 16) & 0xFF) / 255F;
        final float g = ((rgb >>> 8) & 0xFF) / 255F;
        final float b = (rgb & 0xFF) / 255F;
        final float max = Math.max(r, Math.max(g, b));
        final float min = Math.min(r, Math.min(g, b));
        final float delta = max - min;
        float hue;
        // Gray inputs (delta 0) get hue 0. In the red sector, Java's % keeps the sign, and the
        // negative result is moved into range just below. Example: 0xFF8000 gives hue about 30.1,
        // saturation 1 and value 1.
        if (delta == 0F) hue = 0F;
        else if (max == r) hue = 60F * (((g - b) / delta) % 6F);
        else if (max == g) hue = 60F * ((b - r) / delta + 2F);
        else hue = 60F * ((r - g) / delta + 4F);
        if (hue < 0F) hue += 360F;
        return new Hsv(hue, max == 0F ? 0F : delta / max, max);
    }

    public static int toRgb(final Hsv source) {
        // The hue is wrapped into [0, 360) and saturation and value are clamped, so any rotated
        // hue is accepted. Example: hue 210, s 1, v 1 gives section 3.5 and x 0.5, hence (0, 0.5,
        // 1), which rounds to 0x0080FF.
        final float hue = normalizeHue(source.hue());
        final float s = clamp01(source.saturation());
        final float v = clamp01(source.value());
        final float c = v * s;
        final float section = hue / 60F;
        final float x = c * (1F - Math.abs(section % 2F - 1F));
        final float r;
        final float g;
        final float b;
        if (section < 1F) { r = c; g = x; b = 0F; }
        else if (section < 2F) { r = x; g = c; b = 0F; }
        else if (section < 3F) { r = 0F; g = c; b = x; }
        else if (section < 4F) { r = 0F; g = x; b = c; }
        else if (section < 5F) { r = x; g = 0F; b = c; }
        else { r = c; g = 0F; b = x; }
        final float m = v - c;
        return Math.round((r + m) * 255F) << 16
                | Math.round((g + m) * 255F) << 8
                | Math.round((b + m) * 255F);
    }

    public static int rotate(final int rgb, final float degrees) {
        final Hsv hsv = fromRgb(rgb);
        // A gray colour has saturation 0, so rotating it returns the same gray.
        return toRgb(new Hsv(hsv.hue() + degrees, hsv.saturation(), hsv.value()));
    }

    public static List<Palette> palettes(final int base) {
        return List.of(
                new Palette("Analogous", List.of(rotate(base, -30F), rotate(base, 30F))),
                new Palette("Complementary", List.of(rotate(base, 180F))),
                new Palette("Split", List.of(rotate(base, 150F), rotate(base, 210F))),
                new Palette("Triadic", List.of(rotate(base, 120F), rotate(base, 240F))));
    }

    /** Chooses a high-contrast label color for a selected/base swatch. */
    public static int readableText(final int rgb) {
        final int red = (rgb >>> 16) & 0xFF;
        final int green = (rgb >>> 8) & 0xFF;
        final int blue = rgb & 0xFF;
        // The channels are weighted on their 0–255 values. Pure green scores about 182 and gets
        // 0xFF101010, while pure red scores about 54 and gets white. Unlike toRgb, the result
        // carries a full alpha byte.
        final double luminance = 0.2126D * red + 0.7152D * green + 0.0722D * blue;
        return luminance >= 150D ? 0xFF101010 : 0xFFFFFFFF;
    }

    private static float normalizeHue(final float hue) {
        // Java's % keeps the sign, so -30 stays -30 here and is lifted to 330.
        final float wrapped = hue % 360F;
        return wrapped < 0F ? wrapped + 360F : wrapped;
    }

    private static float clamp01(final float value) {
        return Math.max(0F, Math.min(1F, value));
    }
}
