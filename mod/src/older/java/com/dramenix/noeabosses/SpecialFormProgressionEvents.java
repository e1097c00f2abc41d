/*
 * Ensures certain race-dependent skills exist on a player's stats whenever the player logs in or
 * changes dimension. A Namekian gets the pureprogress skill with a maximum level of at least 2,
 * and a human whose V090Data has majinAndroidUnlocked gets the majinandroidforms skill; a sync is
 * sent only when repair records a change.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.skills.Skill;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Repairs missing special-form skills (Namekian progression, Majin Android
 * forms for humans) on login and dimension change.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SpecialFormProgressionEvents {
    private SpecialFormProgressionEvents() {}

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) repair(player);
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) repair(player);
    }

    static void repair(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null || stats.getSkills() == null) return;
        // Both race fields are lowercased and joined with a space, so a match in either one
        // counts: raceName Namekian with a null race gives namekian plus a trailing space, which
        // contains namek.
        String race = normalize(stats.getCharacter().getRaceName()) + " "
                + normalize(stats.getCharacter().getRace());

        boolean changed = false;
        if (race.contains("namek")) {
            if (stats.getSkills().getSkill("pureprogress") == null) {
                stats.getSkills().setSkillLevel("pureprogress", 0);
            }
            Skill orange = stats.getSkills().getSkill("pureprogress");
            // Only a max level below 2 is raised and flagged; creating the skill above does not
            // set changed by itself.
            if (orange != null && orange.getMaxLevel() < 2) {
                orange.setMaxLevel(2);
                changed = true;
            }
        }

        V090Data data = V090Data.getOrMigrate(player);
        if (data.majinAndroidUnlocked && race.contains("human")) {
            if (stats.getSkills().getSkill("majinandroidforms") == null) {
                stats.getSkills().setSkillLevel("majinandroidforms", 0);
                // Flagged only if the skill is present after the call, so a failed creation sends
                // no sync.
                changed = stats.getSkills().getSkill("majinandroidforms") != null || changed;
            }
        }

        if (changed) WaifuWishEvents.sync(player);
    }

    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
