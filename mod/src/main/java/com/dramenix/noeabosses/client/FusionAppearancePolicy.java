/*
 * Decides, per fusion type, whether flat clothing is drawn, and which bone names count as dance
 * leg bones.
 */
package com.dramenix.noeabosses.client;

/** Client-side render-only clothing policy. */
public final class FusionAppearancePolicy {

    private FusionAppearancePolicy() {}

    public static boolean renderLegacyFlatClothing(String fusionType) {
        // Null is treated as an empty type and still draws flat clothing. Only dance and arm_band,
        // in any letter case, suppress it.
        String type = fusionType == null ? "" : fusionType;
        return !"dance".equalsIgnoreCase(type) && !"arm_band".equalsIgnoreCase(type);
    }

    public static boolean renderDanceLowerClothing(String fusionType) {
        return false;
    }

    /**
     * Matching is exact and case-sensitive on four bone names.
     */
    public static boolean isDanceLegBone(String boneName) {
        return "right_leg".equals(boneName) || "right_knee".equals(boneName)
            || "left_leg".equals(boneName) || "left_knee".equals(boneName);
    }
}
