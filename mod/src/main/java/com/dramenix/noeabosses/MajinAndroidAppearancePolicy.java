/*
 * Decides whether a Majin Android is drawn with the slim body.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

public final class MajinAndroidAppearancePolicy {
    /**
     * Female or a null model gives slim. Otherwise any model containing "fat" is not slim.
     * bodyType is ignored.
     */
    public static boolean usesSlimBody(String gender, int bodyType, String minecraftModel) {
        if ("female".equalsIgnoreCase(gender)) return true;
        if (minecraftModel == null) return true;
        return !minecraftModel.toLowerCase(Locale.ROOT).contains("fat");
    }
    private MajinAndroidAppearancePolicy() {}
}
