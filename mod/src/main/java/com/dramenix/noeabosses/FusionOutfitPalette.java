/*
 * Finds the two main hues of a set of ARGB pixels and repaints pixels toward two target colours;
 * dominantHues returns the sourceHues pair that recolor takes. Hue gaps are measured around the
 * colour wheel, so hues near 0 and near 1 count as close. over composites one texel onto another.
 */
package com.dramenix.noeabosses;

import java.awt.Color;

/** Hue analysis and recoloring helpers for fusion outfit textures. */
public final class FusionOutfitPalette {
    private FusionOutfitPalette() {
    }

    /** Returns the centres of the two strongest hue bins that lie well apart from each other. */
    public static float[] dominantHues(int[] pixels) {
        // 36 bins, each covering 1/36 of the hue range.
        double[] weights = new double[36];
        for (int pixel : pixels) {
            float[] hsb = java.awt.Color.RGBtoHSB((pixel >> 16) & 0xff, (pixel >> 8) & 0xff, pixel & 0xff, null);
            // Counts only pixels with alpha above 127 that are not too grey or dark. Each pixel
            // adds saturation times brightness, so vivid colours weigh most.
            if ((pixel >>> 24) > 127 && hsb[1] > .22F && hsb[2] > .15F) {
                // The cap keeps a hue of exactly 1.0 from indexing bin 36.
                weights[Math.min(35, (int) (hsb[0] * 36))] += hsb[1] * hsb[2];
            }
        }
        int first = 0;
        int second = 0;
        for (int i = 1; i < 36; ++i) {
            if (weights[i] > weights[first]) first = i;
        }
        for (int i = 0; i < 36; ++i) {
            // A gap of more than .12 means bin centres at least 5 bins apart: 4 bins is 4/36 ≈
            // .111, and 5 is ≈ .139.
            if (distance((i + .5F) / 36F, (first + .5F) / 36F) > .12F
                    && weights[i] > weights[second]) {
                second = i;
            }
        }
        // second starts at bin 0, which may be too close to first. The fallback accepts even a
        // zero weight, so with all weights zero the result is bins 0 and 5, i.e. {0.5/36, 5.5/36}.
        if (distance((second + .5F) / 36F, (first + .5F) / 36F) <= .12F) {
            double fallback = -1D;
            for (int i = 0; i < 36; ++i) {
                if (distance((i + .5F) / 36F, (first + .5F) / 36F) > .12F
                        && weights[i] > fallback) {
                    fallback = weights[i];
                    second = i;
                }
            }
        }
        return new float[] { (first + .5F) / 36F, (second + .5F) / 36F };
    }

    public static int recolor(int color, float[] sourceHues, int primary, int secondary) {
        if (color >>> 24 == 0) return color;
        float[] hsb = java.awt.Color.RGBtoHSB((color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff, null);
        // Greys, near-blacks and whites keep their colour.
        if (hsb[1] < .18F || hsb[2] < .10F) return color;
        // Ties go to primary.
        int target = distance(hsb[0], sourceHues[0]) <= distance(hsb[0], sourceHues[1]) ? primary : secondary;
        float[] targetHsb = java.awt.Color.RGBtoHSB((target >> 16) & 0xff, (target >> 8) & 0xff, target & 0xff, null);
        // Takes the target hue while scaling the pixel's own saturation and brightness, so shading is kept.
        int rgb = java.awt.Color.HSBtoRGB(targetHsb[0], hsb[1] * targetHsb[1],
                hsb[2] * (0.25F + 0.75F * targetHsb[2]));
        // Keeps the pixel's original alpha and replaces only the RGB bits.
        return (color & ~0xffffff) | (rgb & 0xffffff);
    }

    /**
     * Circular hue distance: .95 and .05 give |d| = .9, so the result is .1.
     */
    public static float distance(float a, float b) {
        float d = Math.abs(a - b);
        return Math.min(d, 1F - d);
    }

    /** Porter-Duff source-over for one already-sampled texel. */
    public static int over(int source, int behind) {
        int sourceAlpha = source >>> 24;
        if (sourceAlpha == 255) return source;
        if (sourceAlpha == 0) return behind;
        float sa = sourceAlpha / 255F;
        // The behind texel contributes its alpha scaled by the fraction the source leaves
        // uncovered.
        float ba = (behind >>> 24) / 255F * (1F - sa);
        float alpha = sa + ba;
        if (alpha == 0F) return 0;
        // Each channel is an alpha-weighted average divided by the output alpha. For example,
        // source alpha 128 over an opaque texel gives output alpha 255.
        int red = Math.round((((source >> 16) & 255) * sa + ((behind >> 16) & 255) * ba) / alpha);
        int green = Math.round((((source >> 8) & 255) * sa + ((behind >> 8) & 255) * ba) / alpha);
        int blue = Math.round(((source & 255) * sa + (behind & 255) * ba) / alpha);
        return Math.round(alpha * 255F) << 24 | red << 16 | green << 8 | blue;
    }
}
