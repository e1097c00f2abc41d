/*
 * Turns RGB float triples into a packed 0xRRGGBB tint. resolve tries the active form's colour,
 * then the base body colour, then a fixed constant, so it always yields a packed value.
 */
package com.dramenix.noeabosses.client;

final class FormTailTint {
    static final int MAJIN_ANDROID_FALLBACK = 0xF08BC2;

    private FormTailTint() {
    }

    static int resolve(float[] activeFormBodyColor, float[] baseBodyColor) {
        return pack(activeFormBodyColor, pack(baseBodyColor, MAJIN_ANDROID_FALLBACK));
    }

    static int pack(float[] rgb, int fallback) {
        if (rgb == null || rgb.length < 3
            || !Float.isFinite(rgb[0]) || !Float.isFinite(rgb[1]) || !Float.isFinite(rgb[2])) {
            return fallback;
        }
        // Components are clamped to 0..1 before scaling, so {1.2, 0.5, -0.1} becomes 255, 128, 0,
        // packed as 0xFF8000. Entries past index 2 are ignored.
        int red = Math.round(clamp(rgb[0]) * 255.0f);
        int green = Math.round(clamp(rgb[1]) * 255.0f);
        int blue = Math.round(clamp(rgb[2]) * 255.0f);
        return (red << 16) | (green << 8) | blue;
    }

    private static float clamp(float value) {
        return Math.max(0.0f, Math.min(1.0f, value));
    }
}
