package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Small server-independent helpers for Fusion appearance projection. */
public final class FusionAppearancePolicy {
    /**
     * Mixes packed RGB colors by averaging each channel with integer
     * arithmetic. Returns 0 for no colors.
     */
    public static int mixRgb(int... colors) {
        if (colors == null || colors.length == 0) {
            return 0;
        }
        long red = 0L;
        long green = 0L;
        long blue = 0L;
        for (int color : colors) {
            red += (color >> 16) & 0xFF;
            green += (color >> 8) & 0xFF;
            blue += color & 0xFF;
        }
        int count = colors.length;
        return (((int) (red / count)) << 16)
                | (((int) (green / count)) << 8)
                | ((int) (blue / count));
    }

    /**
     * Aura blend using the root-mean-square of each channel, which keeps
     * strong contributors brighter than a plain average. Returns 0 for no
     * colors.
     */
    public static int mixAuraRgb(int... colors) {
        if (colors == null || colors.length == 0) {
            return 0;
        }
        long red = 0L;
        long green = 0L;
        long blue = 0L;
        for (int color : colors) {
            int r = (color >> 16) & 0xFF;
            int g = (color >> 8) & 0xFF;
            int b = color & 0xFF;
            red += (long) r * r;
            green += (long) g * g;
            blue += (long) b * b;
        }
        int count = colors.length;
        return (rootMeanSquare(red, count) << 16)
                | (rootMeanSquare(green, count) << 8)
                | rootMeanSquare(blue, count);
    }

    private static int rootMeanSquare(long squares, int count) {
        return Math.max(0, Math.min(255, (int) Math.round(Math.sqrt((double) squares / count))));
    }

    /**
     * Maps one hair strand to the contributor whose region owns it, optionally
     * with the contributor order reversed.
     */
    public static int hairOwner(int strandIndex, int contributorCount, boolean reverseRegions) {
        int count = Math.max(1, contributorCount);
        int region = Math.floorMod(strandIndex, count);
        return reverseRegions ? count - 1 - region : region;
    }

    /** Potara and arm-band fusions reverse the contributor regions. */
    public static boolean reverseContributorRegions(FusionMethod method) {
        return method == FusionMethod.POTARA || method == FusionMethod.ARM_BAND;
    }

    public static boolean reverseContributorRegions(String method) {
        return reverseContributorRegions(FusionMethod.parse(method));
    }

    /** Canonical distinct race keys in first-seen order. */
    public static List<String> distinctRaces(List<String> races) {
        LinkedHashSet<String> result = new LinkedHashSet<>();
        if (races != null) {
            for (String race : races) {
                String id = V090Data.normalizeId(race);
                if (!id.isEmpty()) {
                    result.add(id);
                }
            }
        }
        return new ArrayList<>(result);
    }

    private FusionAppearancePolicy() {}
}
