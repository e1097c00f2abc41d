/*
 * Picks the lightning settings for a form. Native values pass through when there is no custom
 * design; otherwise the design's own flag and second aura color decide.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

public final class CustomFormLightningPolicy {
    public static Boolean enabled(CustomFormDesign design, Boolean nativeEnabled) {
        // A null native flag counts as false.
        return design == null ? Boolean.TRUE.equals(nativeEnabled) : design.lightning();
    }

    public static String color(CustomFormDesign design, String nativeColor) {
        // Only the low 24 bits are kept, so 0x80FF8800 gives "#FF8800".
        return design == null ? nativeColor
            : String.format(Locale.ROOT, "#%06X", design.auraColor2() & 0xFFFFFF);
    }

    private CustomFormLightningPolicy() { }
}
