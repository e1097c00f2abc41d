/*
 * Pure decision helpers for Majin Android visuals. Takeover eyes show only while the form is
 * active and berserk. While active, lightning follows berserk and uses the fixed color. Otherwise
 * lightning follows the caller's setting and color.
 */
package com.dramenix.noeabosses;

public final class MajinAndroidVisualPolicy {

    public static final String LIGHTNING_COLOR = "#FF9ED4";
    public static final int CONTROLLED_SCLERA = 0xFFFFFF;
    public static final int BERSERK_SCLERA = 0x050505;
    public static final int BERSERK_IRIS = 0xF20A08;

    private MajinAndroidVisualPolicy() {
    }

    public static boolean takeoverEyesEnabled(boolean majinAndroidActive, boolean berserk) {
        return majinAndroidActive && berserk;
    }

    /**
     * A null otherwiseEnabled counts as false.
     */
    public static boolean lightningEnabled(boolean majinAndroidActive, boolean berserk, Boolean otherwiseEnabled) {
        return majinAndroidActive ? berserk : Boolean.TRUE.equals(otherwiseEnabled);
    }

    public static String lightningColor(boolean majinAndroidActive, String otherwiseColor) {
        return majinAndroidActive ? LIGHTNING_COLOR : otherwiseColor;
    }
}
