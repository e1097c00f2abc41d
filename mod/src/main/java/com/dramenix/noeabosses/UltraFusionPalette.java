/*
 * Builds a fifteen-colour 24-bit RGB palette for clothing, hair, tail and aura from two colour
 * lists. from pads both lists to five entries and blends aura and hair pairs with mix. It runs
 * most results through vivid, which raises saturation and brightness, and darken dims pants, boots
 * and belt further. hairTint and hairSecondary take hair entries unchanged. The Palette record
 * masks every field to 24 bits, so preset and computed palettes share one format.
 */
package com.dramenix.noeabosses;

public final class UltraFusionPalette {
    private static final int[] VIBRANT_FALLBACKS = {
            0x29D8FF,
            0xFF3FB4,
            0xFFD52A,
            0x7DFF52,
            0x8A66FF
    };

    private UltraFusionPalette() {
    }

    public static Palette from(int[] auraColors, int[] hairColors) {
        // normalize always returns exactly five entries, so the fixed indices 0 to 4 below cannot
        // go out of bounds.
        int[] aura = normalize(auraColors, 0x56C9FF);
        int[] hair = normalize(hairColors, 0xF5F5F5);
        int jacket = material(aura[0], hair[1], 0, 0.78F);
        int lining = material(aura[1], hair[2], 1, 0.72F);
        int lowerJacket = material(aura[2], hair[3], 2, 0.74F);
        int sash = material(aura[3], hair[4], 3, 0.82F);
        int pants = darken(material(aura[4], hair[0], 4, 0.42F), 0.46F);
        int boots = darken(material(hair[0], aura[2], 2, 0.66F), 0.58F);
        int gauntlets = material(hair[1], aura[3], 3, 0.62F);
        int bands = material(hair[2], aura[4], 4, 0.54F);
        int legWrap = material(hair[3], aura[0], 0, 0.60F);
        int hairTint = hair[0];
        // hair always has length 5 here, so this always picks hair[1].
        int hairSecondary = hair[Math.min(1, hair.length - 1)];
        int belt = darken(material(aura[1], hair[0], 1, 0.72F), 0.55F);
        // Each vivid call gets its own fallback index, so grey inputs still come out in different
        // hues.
        int tail = vivid(material(aura[4], hair[0], 0, 0.50F), 0);
        int auraPrimary = vivid(FusionAppearancePolicy.mixAuraRgb(aura), 1);
        int auraSecondary = vivid(FusionAppearancePolicy.mixRgb(aura[0], hair[4]), 2);
        return new Palette(jacket, lining, lowerJacket, sash, pants, boots, gauntlets, bands, legWrap, belt, hairTint, hairSecondary, tail, auraPrimary, auraSecondary);
    }

    public static Palette defaultTestPreset() {
        return new Palette(0x252830, 0xFFD629, 0x252830, 0xC71F2A, 0xF28C1B, 0x111318, 0x101218, 0xC71F2A, 0x163B7A, 0x163B7A, 0x55D9F4, 0x72F04A, 0x55D9F4, 0xFFD52A, 0x55D9F4);
    }

    private static int[] normalize(int[] colors, int fallback) {
        int[] result = new int[5];
        for (int i = 0; i < result.length; i++) {
            // A shorter list repeats its last entry, so {A, B} becomes A, B, B, B, B. A null or
            // empty list yields five copies of the fallback. Alpha bits are stripped.
            result[i] = colors != null && colors.length > 0
                    ? colors[Math.min(i, colors.length - 1)] & 0xFFFFFF
                    : fallback;
        }
        return result;
    }

    private static int material(int primary, int secondary, int fallbackIndex, float weight) {
        int mixed = mix(primary, secondary, weight);
        return vivid(mixed, fallbackIndex);
    }

    /**
     * Works in three steps: it tints near-grey input, spreads the channels away from their
     * average, and lifts dark results. The output is always a 24-bit RGB value with each channel
     * in 0 to 255.
     */
    static int vivid(int color, int fallbackIndex) {
        int r = (color >>> 16) & 0xFF;
        int g = (color >>> 8) & 0xFF;
        int b = color & 0xFF;
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));

        // A channel spread under 20 means near-grey. Such a colour is moved 56% toward a fallback
        // hue, chosen by the index modulo 5, so white or grey input still gets colour.
        if (max - min < 20) {
            int fallback = VIBRANT_FALLBACKS[Math.floorMod(fallbackIndex, VIBRANT_FALLBACKS.length)];
            color = mix(color, fallback, 0.44F);
            r = (color >>> 16) & 0xFF;
            g = (color >>> 8) & 0xFF;
            b = color & 0xFF;
        }

        // Each channel moves 1.42 times further from the average. For example, 200,100,100 has an
        // average of 133, giving r = 133 + 67*1.42 ≈ 228 and g = b = 133 - 33*1.42 ≈ 86.
        int average = (r + g + b) / 3;
        r = clamp(Math.round(average + (r - average) * 1.42F));
        g = clamp(Math.round(average + (g - average) * 1.42F));
        b = clamp(Math.round(average + (b - average) * 1.42F));

        max = Math.max(r, Math.max(g, b));
        // Scales all channels up so the brightest is about 218. Max(1, max) avoids dividing by
        // zero for pure black, and the ratios between channels are kept before clamping.
        if (max < 218) {
            float scale = 218.0F / Math.max(1, max);
            r = clamp(Math.round(r * scale));
            g = clamp(Math.round(g * scale));
            b = clamp(Math.round(b * scale));
        }
        return (r << 16) | (g << 8) | b;
    }

    /**
     * firstWeight is clamped to 0 to 1 and applies to first, with the rest going to second. For
     * example, 0.78 keeps 78% of the first colour.
     */
    private static int mix(int first, int second, float firstWeight) {
        float weight = Math.max(0.0F, Math.min(1.0F, firstWeight));
        float other = 1.0F - weight;
        int r = Math.round(((first >>> 16) & 0xFF) * weight + ((second >>> 16) & 0xFF) * other);
        int g = Math.round(((first >>> 8) & 0xFF) * weight + ((second >>> 8) & 0xFF) * other);
        int b = Math.round((first & 0xFF) * weight + (second & 0xFF) * other);
        return (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
    }

    /**
     * Multiplies each channel by a factor clamped to 0 to 1, so 0.5 halves brightness and
     * out-of-range factors cannot brighten or invert.
     */
    private static int darken(int color, float factor) {
        float safe = Math.max(0.0F, Math.min(1.0F, factor));
        return (clamp(Math.round(((color >>> 16) & 0xFF) * safe)) << 16)
                | (clamp(Math.round(((color >>> 8) & 0xFF) * safe)) << 8)
                | clamp(Math.round((color & 0xFF) * safe));
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }

    public record Palette(
            int jacket,
            int lining,
            int lowerJacket,
            int sash,
            int pants,
            int boots,
            int gauntlets,
            int bands,
            int legWrap,
            int belt,
            int hair,
            int hairSecondary,
            int tail,
            int auraPrimary,
            int auraSecondary
    ) {
        /**
         * The compact constructor drops any alpha or sign bits that callers pass in, including
         * negative ints.
         */
        public Palette {
            jacket &= 0xFFFFFF;
            lining &= 0xFFFFFF;
            lowerJacket &= 0xFFFFFF;
            sash &= 0xFFFFFF;
            pants &= 0xFFFFFF;
            boots &= 0xFFFFFF;
            gauntlets &= 0xFFFFFF;
            bands &= 0xFFFFFF;
            legWrap &= 0xFFFFFF;
            belt &= 0xFFFFFF;
            hair &= 0xFFFFFF;
            hairSecondary &= 0xFFFFFF;
            tail &= 0xFFFFFF;
            auraPrimary &= 0xFFFFFF;
            auraSecondary &= 0xFFFFFF;
        }
    }
}
