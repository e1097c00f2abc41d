/*
 * Runs on the server at the end of each player tick to keep the Rose god forms tied to an unlock.
 * For Saiyan characters (race "saiyan" or any race ending in ":saiyan"), Rose is allowed only when
 * the player carries the unlock tag and also has "godforms" at level 4 or more. Without both, a
 * selected Rose form reverts to a Blue form and an active Rose form is cleared. With both and a
 * negative alignment, selected or active Blue forms are swapped to their Rose counterparts on
 * every tick. Any Throwable is swallowed, so a missing or failing stat lookup never breaks the
 * tick.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class EvilRoseEvents {

    /**
     * The tag name is checked every tick; this handler only reads it and never adds it.
     */
    public static final String ROSE_UNLOCK_TAG = "noeabosses.rose_wish_unlocked";

    private EvilRoseEvents() {
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Player ticks fire in both START and END phases, so filtering to END runs the check once
        // per tick.
        if (event.phase != TickEvent.Phase.END) return;
        // This also skips non-server player instances, so form changes are made only on the
        // server.
        if (!(event.player instanceof ServerPlayer player)) return;

        try {
            StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
            if (stats == null) return;

            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            String race = character.getRace();
            if (race == null || !("saiyan".equals(race) || race.endsWith(":saiyan"))) {
                return;
            }

            // Both conditions are required: the tag alone or the skill level alone still counts as
            // locked.
            boolean rageWonAndSpent = player.m_19880_().contains(ROSE_UNLOCK_TAG);
            boolean skillBought = stats.getSkills().getSkillLevel("godforms") >= 4;
            boolean hasWeapon = rageWonAndSpent && skillBought;

            if (!hasWeapon) {
                // Sin desbloqueo: la forma Rosa seleccionada vuelve a su equivalente azul.
                if ("godforms".equals(character.getSelectedFormGroup()) && isRose(character.getSelectedForm())) {
                    int level = stats.getSkills().getSkillLevel("godforms");
                    // Level 3 maps to evolved Blue and lower levels to base Blue. For example, a
                    // level-2 player with Rose selected ends up on "supersaiyanblue".
                    if (level >= 3) {
                        character.setSelectedForm("supersaiyanblueevolved");
                    } else {
                        character.setSelectedForm("supersaiyanblue");
                    }
                }
                
                // Y también apagamos la forma Rosa activa
                if ("godforms".equals(character.getActiveFormGroup()) && isRose(character.getActiveForm())) {
                    character.clearActiveForm();
                }
                return;
            }

            // Only an alignment below zero swaps Blue to Rose. At zero or above, nothing changes,
            // so an already chosen Rose form stays in place.
            if (stats.getResources().getAlignment() < 0) {
                // Activar cuando es evil
                if ("godforms".equals(character.getSelectedFormGroup())) {
                    if ("supersaiyanblue".equals(character.getSelectedForm())) {
                        character.setSelectedForm("supersaiyanrose");
                    } else if ("supersaiyanblueevolved".equals(character.getSelectedForm())) {
                        character.setSelectedForm("supersaiyanroseevolved");
                    }
                }
                if ("godforms".equals(character.getActiveFormGroup())) {
                    if ("supersaiyanblue".equals(character.getActiveForm())) {
                        // The group stays "godforms", so only the form within the group changes.
                        character.setActiveForm("godforms", "supersaiyanrose");
                    } else if ("supersaiyanblueevolved".equals(character.getActiveForm())) {
                        character.setActiveForm("godforms", "supersaiyanroseevolved");
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * This match is case-insensitive, while the Blue checks above use exact equality.
     */
    private static boolean isRose(String form) {
        return "supersaiyanrose".equalsIgnoreCase(form) || "supersaiyanroseevolved".equalsIgnoreCase(form);
    }
}
