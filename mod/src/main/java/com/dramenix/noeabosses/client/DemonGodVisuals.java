/*
 * Maps a player's demon-god tier to one of three fixed colour palettes for hair, aura layers and
 * markings. Tiers outside 1 to 3 are clamped, so tier 0 uses the first palette. The array getters
 * return copies, so callers cannot alter the shared table.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.GodKiEnhancementRules;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.player.Player;

public final class DemonGodVisuals {
    /**
     * One palette per tier, lowest first, with colours in the record's order: hair, inner, outer
     * and crown aura, then markings.
     */
    private static final Palette[] PALETTES = {
            new Palette(rgb(245, 241, 255), rgb(168, 53, 255), rgb(255, 54, 155),
                    rgb(104, 217, 255), rgb(255, 214, 67)),
            new Palette(rgb(233, 199, 255), rgb(93, 18, 168), rgb(192, 40, 255),
                    rgb(41, 236, 255), rgb(255, 165, 36)),
            new Palette(rgb(255, 255, 255), rgb(36, 3, 51), rgb(200, 0, 53),
                    rgb(255, 67, 141), rgb(255, 210, 46))};

    private DemonGodVisuals() {}

    public static int tier(StatsData stats) {
        return GodKiEnhancementRules.demonGodTier(stats);
    }

    /**
     * A null player counts as tier 0.
     */
    public static int tier(Player player) {
        if (player == null) {
            return 0;
        }
        return tier(StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null));
    }

    public static float[] hair(StatsData stats) {
        return palette(stats).hair().clone();
    }

    public static float[] innerAura(StatsData stats) {
        return palette(stats).innerAura().clone();
    }

    public static float[] outerAura(StatsData stats) {
        return palette(stats).outerAura().clone();
    }

    public static float[] crownAura(StatsData stats) {
        return palette(stats).crownAura().clone();
    }

    public static int markingsTint(StatsData stats) {
        float[] markings = palette(stats).markings();
        // Each channel is scaled back by 255 and truncated, then packed as 0xRRGGBB with no alpha.
        return ((int) (markings[0] * 255) << 16) | ((int) (markings[1] * 255) << 8)
                | (int) (markings[2] * 255);
    }

    private static Palette palette(StatsData stats) {
        // For example, tier 0 clamps to 1 and gives index 0; tier 5 clamps to 3 and gives index 2.
        int tier = Math.max(1, Math.min(3, tier(stats))) - 1;
        return PALETTES[tier];
    }

    private static float[] rgb(int red, int green, int blue) {
        return new float[]{red / 255f, green / 255f, blue / 255f};
    }

    private record Palette(float[] hair, float[] innerAura, float[] outerAura,
            float[] crownAura, float[] markings) {}
}
