/*
 * Performs a one-time rewrite of Saiyan god and beast form progress for each player, on a server
 * tick. It waits until the player has ticked at least 40 times and the capability is present. Then
 * it stores the MIGRATED flag before any other check, so every player, Saiyan or not, passes
 * through it once. For Saiyans, beast selections move into a beastforms skill and group, and the
 * godforms level is capped according to the rose wish tag. A player holding an unused legacy rose
 * wish is reset to level 3 and told so. A stats sync follows when anything may have changed.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class GodFormsMigrationEvents {
    /**
     * Persistent boolean; once true, the tick handler returns immediately for this player.
     */
    private static final String MIGRATED = "NoeaBeastRoseMigrationV1713";

    private GodFormsMigrationEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // The 40-tick delay gives the player time to exist before the stats capability is read.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ < 40 || player.getPersistentData().m_128471_(MIGRATED)) {
            return;
        }

        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(given -> {
            StatsData stats = (StatsData) given;
            // Set before the race check, so non-Saiyans are also never examined again.
            player.getPersistentData().m_128379_(MIGRATED, true);
            if (!"saiyan".equalsIgnoreCase(stats.getCharacter().getRaceName())) {
                return;
            }

            int oldGodLevel = stats.getSkills().getSkillLevel("godforms");
            boolean selectedBeast = "beast".equalsIgnoreCase(stats.getCharacter().getSelectedForm());
            boolean activeBeast = "beast".equalsIgnoreCase(stats.getCharacter().getActiveForm());
            boolean hasRoseWish = player.m_19880_().contains("noeabosses.rose_wish_unlocked");
            // Counts as legacy only with the wish tag, godforms at 4 or more, and a rose crystal
            // still in the inventory.
            boolean legacyUnconsumedWish = hasRoseWish && oldGodLevel >= 4
                    && player.m_150109_().m_36063_(new ItemStack((ItemLike) DevItems.ROSE_CRYSTAL.get()));

            // Either a selected or an active beast form guarantees beastforms at level 1 or
            // higher.
            if (selectedBeast || activeBeast) {
                stats.getSkills().registerDefaultSkill("beastforms", 1);
                stats.getSkills().setSkillLevel("beastforms", Math.max(1, stats.getSkills().getSkillLevel("beastforms")));
            }

            // These branches set the godforms level: a legacy wish resets it to 3. Otherwise,
            // level 5 becomes 4 with the wish and 3 without, and level 4 with the wish but no
            // crystal stays 4.
            if (legacyUnconsumedWish) {
                stats.getSkills().setSkillLevel("godforms", 3);
                if ("godforms".equalsIgnoreCase(stats.getCharacter().getActiveFormGroup())) {
                    stats.getCharacter().clearActiveForm();
                }
                // A selected rose form in the godforms group is swapped for
                // supersaiyanblueevolved, so the selection stays valid at level 3.
                if ("godforms".equalsIgnoreCase(stats.getCharacter().getSelectedFormGroup())
                        && stats.getCharacter().getSelectedForm() != null
                        && stats.getCharacter().getSelectedForm().toLowerCase().contains("rose")) {
                    stats.getCharacter().setSelectedForm("supersaiyanblueevolved");
                }
                player.m_213846_(Component.m_237115_("message.noeabosses.rose.legacy_reset"));
            } else if (oldGodLevel > (hasRoseWish ? 4 : 3)) {
                stats.getSkills().setSkillLevel("godforms", hasRoseWish ? 4 : 3);
            } else if (oldGodLevel == 4 && !hasRoseWish) {
                stats.getSkills().setSkillLevel("godforms", 3);
            }

            // The beast selection and active form are moved into the beastforms group.
            if (selectedBeast) {
                stats.getCharacter().setSelectedFormGroup("beastforms");
                stats.getCharacter().setSelectedForm("beast");
            }
            if (activeBeast) {
                stats.getCharacter().setActiveForm("beastforms", "beast");
            }

            // The client gets a stats sync only when one of these conditions shows data may have
            // changed.
            if (oldGodLevel >= 4 || selectedBeast || activeBeast || hasRoseWish || legacyUnconsumedWish) {
                NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            }
        });
    }
}
