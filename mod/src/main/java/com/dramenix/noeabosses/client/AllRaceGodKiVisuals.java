/*
 * Works out which God Ki variant entry, if any, matches a player's current race and form, and
 * turns that entry's visual profile into values a renderer can use. Every lookup starts in
 * entry(StatsData), which reads race, form group and form from the character. The player overload
 * adds a fallback to a borrowed fusion form when the player's client render view reports fusion
 * recovery. Colour getters fall back to white and name getters to an empty string when nothing
 * matches.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.GodKiEnhancementRules;
import com.dramenix.noeabosses.GodKiVariantLedger;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.world.entity.player.Player;

/** Client render profile for God Ki enhanced forms. */
public final class AllRaceGodKiVisuals {
    /**
     * Used by profile() when no entry applies, so each colour getter yields {1, 1, 1} and
     * particlePattern yields "none" rather than failing.
     */
    private static final GodKiVariantLedger.VisualProfile NONE =
            new GodKiVariantLedger.VisualProfile(
                    0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
                    0xFFFFFF, 0xFFFFFF, 0xFFFFFF, "none");

    /**
     * Reads stats from the player's capability and then uses the player-aware lookup, so a
     * borrowed fusion form also counts as active.
     */
    public static boolean isActive(Player player) {
        return entry(player, stats(player)) != null;
    }

    public static boolean isActive(StatsData stats) {
        return entry(stats) != null;
    }

    public static String displayName(Player player, StatsData stats) {
        var entry = entry(player, stats);
        return entry == null ? "" : entry.enhancedName();
    }

    public static String visualIdentity(Player player, StatsData stats) {
        var entry = entry(player, stats);
        return entry == null ? "" : entry.visualIdentity();
    }

    public static String particlePattern(Player player, StatsData stats) {
        return profile(player, stats).particlePattern();
    }

    public static float[] hair(Player player, StatsData stats) {
        return rgb(profile(player, stats).hairColor());
    }

    public static float[] eyes(Player player, StatsData stats) {
        return rgb(profile(player, stats).eyeColor());
    }

    public static float[] innerAura(Player player, StatsData stats) {
        return rgb(profile(player, stats).innerAuraColor());
    }

    public static float[] outerAura(Player player, StatsData stats) {
        return rgb(profile(player, stats).outerAuraColor());
    }

    public static float[] crownAura(Player player, StatsData stats) {
        return rgb(profile(player, stats).crownAuraColor());
    }

    public static float[] outlinePrimary(Player player, StatsData stats) {
        return rgb(profile(player, stats).outlinePrimaryColor());
    }

    public static float[] outlineSecondary(Player player, StatsData stats) {
        return rgb(profile(player, stats).outlineSecondaryColor());
    }

    /** Returns true for the races whose base body is replaced by a custom biological model. */
    public static boolean overridesBiologicalBody(StatsData stats) {
        GodKiVariantLedger.Entry entry = entry(stats);
        if (entry == null) return false;
        // Only the direct entry is checked, so a borrowed fusion form never swaps the body, and
        // the race must be one of these exact lowercase strings.
        return switch (entry.race()) {
            case "namekian", "frostdemon", "majin", "bioandroid", "sphinxian" -> true;
            default -> false;
        };
    }

    /**
     * The main body tint reuses the profile's hair colour and the secondary tint reuses its outer
     * aura colour.
     */
    public static float[] bodyPrimary(StatsData stats) {
        GodKiVariantLedger.Entry entry = entry(stats);
        return rgb(entry == null ? 0xFFFFFF : entry.visuals().hairColor());
    }

    public static float[] bodySecondary(StatsData stats) {
        GodKiVariantLedger.Entry entry = entry(stats);
        return rgb(entry == null ? 0xFFFFFF : entry.visuals().outerAuraColor());
    }

    public static GodKiVariantLedger.Entry entry(StatsData stats) {
        // Null when enhancement is off or stats are missing; otherwise the ledger search by race,
        // form group and form may still return null.
        if (!GodKiEnhancementRules.isEnhancementActive(stats) || stats == null) return null;
        var character = stats.getCharacter();
        return GodKiVariantLedger.find(character.getRaceName(),
                character.getActiveFormGroup(), character.getActiveForm());
    }

    /**
     * Falls back to a borrowed fusion form while the player's fusion recovery view is active and no direct entry
     * exists.
     */
    public static GodKiVariantLedger.Entry entry(Player player, StatsData stats) {
        GodKiVariantLedger.Entry direct = entry(stats);
        // A direct match wins, and without a player there is no render view to consult.
        if (direct != null || player == null) return direct;
        if (!V090ClientState.renderView(player.m_20148_()).fusionRecovery) return null;
        var character = stats == null ? null : stats.getCharacter();
        // The borrowed lookup ignores race and matches only on form group and form.
        return character == null ? null : GodKiVariantLedger.findBorrowedFusionForm(
                character.getActiveFormGroup(), character.getActiveForm());
    }

    private static GodKiVariantLedger.VisualProfile profile(Player player, StatsData stats) {
        var entry = entry(player, stats);
        return entry == null ? NONE : entry.visuals();
    }

    private static StatsData stats(Player player) {
        return player == null ? null : StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
    }

    /**
     * Keeps the red, green and blue bytes and drops any alpha byte; for example, 0xFF8000 gives
     * {1.0, about 0.502, 0.0}.
     */
    private static float[] rgb(int color) {
        return new float[]{
                ((color >>> 16) & 0xFF) / 255f,
                ((color >>> 8) & 0xFF) / 255f,
                (color & 0xFF) / 255f
        };
    }

    private AllRaceGodKiVisuals() {}
}
