/*
 * Tries each identity source in turn and returns the race from the first non-blank one: committed
 * race, the FighterId stat, a fighter id inside the Recipe stat, the raw Recipe, then the
 * sanitized name. Fighter ids go through raceForIdentity, which prefers a FusionRoster appearance,
 * then the roster fighter's master family, then MasterFusionRecipes. It also detects Cell among a
 * fusion's master and ultra contributors.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

/**
 * Maps a retained contributor identity (committed race, fighter id, fighter recipe,
 * inherited recipe or name) to its body race.
 */
public final class FusionContributorIdentityPolicy {
    /**
     * Recipes with this prefix name a single fighter, and the text after the prefix is the fighter
     * id.
     */
    private static final String FIGHTER_RECIPE = "noeabosses:expert/fighter/";

    private FusionContributorIdentityPolicy() {}

    /**
     * A null contributor gives empty, and a committed race wins without consulting the stats.
     */
    public static String race(FusionParticipantSnapshot contributor) {
        if (contributor == null) return "";
        String committed = V090Data.normalizeId(contributor.race());
        if (!committed.isBlank()) return committed;

        String fighterId = V090Data.normalizeId(contributor.stats().m_128461_("FighterId"));
        if (!fighterId.isBlank()) return raceForIdentity(fighterId);

        String recipeFighter = fighterIdFromRecipe(contributor.stats().m_128461_("Recipe"));
        if (!recipeFighter.isBlank()) return raceForIdentity(recipeFighter);

        String recipe = V090Data.normalizeId(contributor.stats().m_128461_("Recipe"));
        if (!recipe.isBlank()) return MasterFusionRecipes.fighterRace(recipe);

        // Lowercases the name and turns each run of other characters into one underscore: Super
        // Goku! becomes super_goku_.
        String name = contributor.name() == null ? "" : contributor.name().toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9_.:/-]+", "_");
        return name.isBlank() ? "" : MasterFusionRecipes.fighterRace(name);
    }

    public static boolean hairless(FusionParticipantSnapshot contributor) {
        return switch (V090Data.normalizeId(race(contributor))) {
            case "bioandroid", "majin", "frostdemon", "namekian" -> true;
            default -> false;
        };
    }

    public static String raceForIdentity(String identity) {
        // Accepts either a fighter recipe or a bare id; a recipe is reduced to its fighter id
        // first.
        String id = fighterIdFromRecipe(identity);
        if (id.isBlank()) id = V090Data.normalizeId(identity);
        if (id.isBlank()) return "";
        FusionRoster.Appearance appearance = FusionRoster.appearance(id);
        if (appearance != null) return appearance.race();
        SparringRoster.Fighter fighter = FusionRoster.get(id);
        if (fighter != null) {
            String family = V090Data.normalizeId(fighter.master());
            // A tournament master is skipped, so such fighters fall through to a lookup by their
            // own id.
            if (!family.isBlank() && !"tournament".equals(family)) return MasterFusionRecipes.fighterRace(family);
        }
        return MasterFusionRecipes.fighterRace(id);
    }

    public static String fighterIdFromRecipe(String recipe) {
        String normalized = V090Data.normalizeId(recipe);
        if (!normalized.startsWith(FIGHTER_RECIPE)) return "";
        return V090Data.normalizeId(normalized.substring(FIGHTER_RECIPE.length()));
    }

    public static boolean hasCellContributor(V090Data data) {
        if (data == null) return false;
        if (isCellIdentity(data.activeFusionMaster)) return true;
        if (data.ultraContributorIds == null || data.ultraContributorIds.isBlank()) return false;
        // ultraContributorIds is a comma-separated list, and any Cell identity in it counts.
        for (String identity : data.ultraContributorIds.split(",")) {
            if (isCellIdentity(identity)) return true;
        }
        return false;
    }

    private static boolean isCellIdentity(String identity) {
        String id = V090Data.normalizeId(identity);
        if (id.isBlank()) return false;
        SparringRoster.Fighter fighter = FusionRoster.get(id);
        // A roster fighter counts only by its master; ids not in the roster match only cell or
        // perfect_cell.
        if (fighter != null) return "cell".equals(V090Data.normalizeId(fighter.master()));
        return "cell".equals(id) || "perfect_cell".equals(id);
    }
}
