/*
 * Holds the color palette and activation checks for the Limit Breaker and Daima Blue looks. Colors
 * are stored as 0..1 RGB float triples, and every accessor returns a fresh clone, so callers may
 * change the array without touching the constants. The Player overloads fetch stats through the
 * capability and defer to GodKiEnhancementRules; a null player gives false.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.GodKiEnhancementRules;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.player.Player;

public final class LimitBreakerVisuals {
    private static final float[] HAIR = rgb(0x45, 0x08, 0x15);
    private static final float[] FUR = rgb(0xFF, 0x32, 0x89);
    private static final float[] INNER_AURA = rgb(0xFF, 0x16, 0x4F);
    private static final float[] OUTER_AURA = rgb(0xFF, 0x86, 0xCE);
    private static final float[] OUTLINE_PRIMARY = rgb(0xFF, 0x2F, 0x8D);
    private static final float[] OUTLINE_SECONDARY = rgb(0xFF, 0xD0, 0xED);
    private static final float[] DAIMA_HAIR = rgb(69, 221, 249);
    private static final float[] DAIMA_FUR = rgb(110, 235, 255);

    private LimitBreakerVisuals() {}

    public static boolean isActive(StatsData stats) {
        return GodKiEnhancementRules.isLimitBreakerActive(stats);
    }

    public static boolean isActive(Player player) {
        if (player == null) {
            return false;
        }
        // A player without the capability passes null on to the rules.
        return isActive(StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null));
    }

    public static boolean isDaimaBlueActive(StatsData stats) {
        return GodKiEnhancementRules.isDaimaBlueActive(stats);
    }

    public static boolean isDaimaBlueActive(Player player) {
        if (player == null) {
            return false;
        }
        return isDaimaBlueActive(StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null));
    }

    /**
     * Each call allocates a new array.
     */
    public static float[] hair() {
        return HAIR.clone();
    }

    public static float[] fur() {
        return FUR.clone();
    }

    public static float[] daimaHair() {
        return DAIMA_HAIR.clone();
    }

    public static float[] daimaFur() {
        return DAIMA_FUR.clone();
    }

    public static float[] innerAura() {
        return INNER_AURA.clone();
    }

    public static float[] outerAura() {
        return OUTER_AURA.clone();
    }

    public static float[] outlinePrimary() {
        return OUTLINE_PRIMARY.clone();
    }

    public static float[] outlineSecondary() {
        return OUTLINE_SECONDARY.clone();
    }

    /**
     * Scales 0..255 channels to 0..1: 0x45 (69) gives about .271, and 255 gives 1.0.
     */
    private static float[] rgb(int red, int green, int blue) {
        return new float[]{red / 255.0F, green / 255.0F, blue / 255.0F};
    }
}
