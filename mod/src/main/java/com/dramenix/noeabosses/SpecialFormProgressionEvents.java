/*
 * Keeps a player's special-form skills in line with their race and unlocks on login, dimension
 * change and respawn. Each handler acts only for server-side players and calls repair. repair
 * first runs MajinAndroidRecovery.reconcile, then reads the stats capability. It makes sure a race
 * containing "namek" has "pureprogress" with a maximum level of at least 2, and that a human with
 * majinAndroidUnlocked has "majinandroidforms". WaifuWishEvents.sync is sent only when one of
 * these edits changed something.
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

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SpecialFormProgressionEvents {
    private SpecialFormProgressionEvents() {}

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            repair(player);
        }
    }

    @SubscribeEvent
    public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            repair(player);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            repair(player);
        }
    }

    static void repair(ServerPlayer player) {
        // Reconcile runs before the stats checks, so it still happens for a player whose
        // capability or skills are missing.
        MajinAndroidRecovery.reconcile(player);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // A missing capability, character or skill set ends the repair quietly, with no edits and
        // no sync.
        if (stats == null || stats.getCharacter() == null || stats.getSkills() == null) {
            return;
        }

        // Both the display name and the race id are lowercased and joined, so a match in either
        // one counts; for example, a null name with race "Human" gives " human", which contains
        // "human".
        String race = normalize(stats.getCharacter().getRaceName()) + " " + normalize(stats.getCharacter().getRace());
        boolean changed = false;

        if (race.contains("namek")) {
            if (stats.getSkills().getSkill("pureprogress") == null) {
                stats.getSkills().setSkillLevel("pureprogress", 0);
            }
            Skill orange = stats.getSkills().getSkill("pureprogress");
            // The maximum is only ever raised, never lowered. Creating the skill on its own does
            // not mark a change; only lifting its maximum does.
            if (orange != null && orange.getMaxLevel() < 2) {
                orange.setMaxLevel(2);
                changed = true;
            }
        }
        V090Data data = V090Data.getOrMigrate(player);
        if (data.majinAndroidUnlocked && race.contains("human")
                && stats.getSkills().getSkill("majinandroidforms") == null) {
            stats.getSkills().setSkillLevel("majinandroidforms", 0);
            // The change counts only if setSkillLevel actually produced the skill.
            changed = stats.getSkills().getSkill("majinandroidforms") != null || changed;
        }
        if (changed) {
            WaifuWishEvents.sync(player);
        }
    }

    private static String normalize(String value) {
        // A null becomes "", so the contains checks simply fail for that part.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
