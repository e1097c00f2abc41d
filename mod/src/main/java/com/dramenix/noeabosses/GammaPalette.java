/*
 * Converts colour indexes 0-15 to names and back, and provides the clamping used for every bounded
 * Gamma field.
 */
package com.dramenix.noeabosses;

public final class GammaPalette {
    public static final String[] NAMES = {
            "white", "orange", "magenta", "light_blue", "yellow", "lime", "pink", "gray",
            "light_gray", "cyan", "purple", "blue", "brown", "green", "red", "black"
    };

    private GammaPalette() {
    }

    /**
     * limit is exclusive, so clamp(12, 10) returns 9 and clamp(-1, 10) returns 0.
     */
    public static int clamp(int value, int limit) {
        if (value < 0) {
            return 0;
        }
        return value >= limit ? limit - 1 : value;
    }

    public static String name(int index) {
        return NAMES[clamp(index, NAMES.length)];
    }

    /**
     * Matching ignores case, and a null or unknown name returns the fallback, clamped into 0..15.
     */
    public static int index(String name, int fallback) {
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equalsIgnoreCase(name)) {
                return i;
            }
        }
        return clamp(fallback, NAMES.length);
    }

    /**
     * Underscores become spaces and only the first letter is capitalized, so "light_blue" becomes
     * "Light blue".
     */
    public static String pretty(int index) {
        String text = name(index).replace("_", " ");
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
