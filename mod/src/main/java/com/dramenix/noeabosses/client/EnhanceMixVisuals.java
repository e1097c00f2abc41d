/*
 * Maps a player's or stats object's Saiyan mix, as reported by GodKiEnhancementRules.saiyanMix, to
 * a display name and six RGB colors. Player lookups go through the stats capability and fall back
 * to NONE for a null player. Each color getter returns a fresh copy, so callers can change it
 * without touching the shared table. Palettes are picked by mix ordinal, and out-of-range ordinals
 * fall back to the all-white NONE palette.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.GodKiEnhancementRules;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.player.Player;

/** Color palettes for each Saiyan mix, indexed by the mix's ordinal. */
public final class EnhanceMixVisuals {
    /**
     * Fallback palette: empty name and all six colors white, which is {1, 1, 1} after rgb scaling.
     */
    private static final Palette NONE = new Palette(
            "",
            rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 255, 255),
            rgb(255, 255, 255), rgb(255, 255, 255), rgb(255, 255, 255));
    /**
     * Entry order must follow SaiyanMix ordinals because palette() indexes by ordinal, with NONE
     * at index 0; each entry lists hair, eyes, inner aura, outer aura, outline primary and outline
     * secondary. Reordering the enum would pair mixes with other mixes' colors.
     */
    private static final Palette[] PALETTES = {
            NONE,
            new Palette("False Super Saiyan Blue",
                    rgb(44, 220, 242), rgb(140, 247, 255), rgb(25, 185, 245),
                    rgb(168, 244, 255), rgb(51, 221, 247), rgb(240, 254, 255)),
            new Palette("Super Saiyan Rage",
                    rgb(255, 232, 158), rgb(255, 255, 255), rgb(255, 212, 59),
                    rgb(50, 216, 255), rgb(53, 207, 255), rgb(255, 255, 255)),
            new Palette("Super Saiyan 3 Blue",
                    rgb(51, 207, 242), rgb(184, 252, 255), rgb(22, 139, 255),
                    rgb(97, 232, 255), rgb(33, 191, 255), rgb(233, 253, 255)),
            new Palette("Evil Saiyan",
                    rgb(22, 14, 30), rgb(255, 214, 90), rgb(120, 0, 24),
                    rgb(216, 23, 80), rgb(230, 40, 87), rgb(58, 7, 22)),
            new Palette("Super Saiyan Berserk",
                    rgb(244, 200, 66), rgb(255, 255, 255), rgb(255, 212, 56),
                    rgb(196, 20, 61), rgb(255, 217, 85), rgb(231, 40, 84)),
            new Palette("Controlled Berserk",
                    rgb(115, 242, 90), rgb(200, 255, 208), rgb(57, 230, 106),
                    rgb(140, 46, 255), rgb(98, 242, 131), rgb(226, 200, 255)),
    };

    private EnhanceMixVisuals() {}

    public static GodKiEnhancementRules.SaiyanMix mix(StatsData data) {
        return GodKiEnhancementRules.saiyanMix(data);
    }

    /**
     * A null player yields NONE; a player without the stats capability passes null on to
     * saiyanMix, which then decides the mix.
     */
    public static GodKiEnhancementRules.SaiyanMix mix(Player player) {
        if (player == null) return GodKiEnhancementRules.SaiyanMix.NONE;
        return mix(StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null));
    }

    public static boolean isActive(StatsData data) { return mix(data) != GodKiEnhancementRules.SaiyanMix.NONE; }
    public static boolean isActive(Player player) { return mix(player) != GodKiEnhancementRules.SaiyanMix.NONE; }
    /**
     * Eye colors are overridden exactly when any mix other than NONE is active.
     */
    public static boolean overridesEyes(StatsData data) { return isActive(data); }
    public static boolean overridesEyes(Player player) { return isActive(player); }

    /**
     * Only these three mixes return true; every other mix, NONE included, returns false.
     */
    public static boolean replacesNativeSparks(Player player) {
        return switch (mix(player)) {
            case EVIL_SAIYAN, SSJ_BERSERK, CONTROLLED_BERSERK -> true;
            default -> false;
        };
    }

    public static String displayName(StatsData data) { return palette(data).name(); }
    /**
     * clone() hands out a copy because the palette arrays are shared static state; writing into a
     * returned array leaves the table unchanged.
     */
    public static float[] hair(StatsData data) { return palette(data).hair().clone(); }
    public static float[] eyes(StatsData data) { return palette(data).eyes().clone(); }
    public static float[] innerAura(StatsData data) { return palette(data).innerAura().clone(); }
    public static float[] outerAura(StatsData data) { return palette(data).outerAura().clone(); }
    public static float[] outlinePrimary(StatsData data) { return palette(data).outlinePrimary().clone(); }
    public static float[] outlineSecondary(StatsData data) { return palette(data).outlineSecondary().clone(); }

    /**
     * Looks up the mix once and indexes PALETTES by its ordinal; the range check makes an ordinal
     * with no entry yield NONE rather than an ArrayIndexOutOfBoundsException.
     */
    private static Palette palette(StatsData data) {
        int index = mix(data).ordinal();
        return index >= 0 && index < PALETTES.length ? PALETTES[index] : NONE;
    }

    /**
     * Scales each 0–255 channel to a float; for example rgb(51, 221, 247) gives about {0.200,
     * 0.867, 0.969}.
     */
    private static float[] rgb(int red, int green, int blue) {
        return new float[] { red / 255.0F, green / 255.0F, blue / 255.0F };
    }

    /**
     * A record stores its arrays by reference, so the record itself does not stop mutation; the
     * public getters do that by cloning.
     */
    private record Palette(String name, float[] hair, float[] eyes, float[] innerAura, float[] outerAura,
                           float[] outlinePrimary, float[] outlineSecondary) {}
}
