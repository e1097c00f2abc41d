/*
 * Three checks on divine rules: True Ultra Instinct's damage scaling by mastery, which master may
 * teach Ultra Ego and when, and matching of the Glind race name. Only the first test changes the
 * player; it saves the character's NBT and reloads it in a finally block.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

class DivineFormUnlockRulesTest {
    @Test
    void trueUltraInstinctHitsHarderOnlyOnceSignIsMasteredAndActive() {
        ServerPlayer player = GameSession.get().player();
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        Character character = stats.getCharacter();
        CompoundTag before = character.save();
        try {
            character.setActiveStackForm("ultrainstinct", "sign");
            // Moving sign mastery from 99.9 to a full 100 of 100, with sign active, must multiply
            // the server multiplier by exactly 1.25.
            character.getStackFormMasteries().setMastery("ultrainstinct", "sign", 99.9, 100.0);
            double learning = DivineCombatScaling.serverMultiplier(player, stats);
            character.getStackFormMasteries().setMastery("ultrainstinct", "sign", 100.0, 100.0);
            assertEquals(learning * 1.25, DivineCombatScaling.serverMultiplier(player, stats), 1.0E-9);

            // With no stack form active, dropping the mastery to 0 must leave the multiplier
            // unchanged.
            character.setActiveStackForm("", "");
            double inactive = DivineCombatScaling.serverMultiplier(player, stats);
            character.getStackFormMasteries().setMastery("ultrainstinct", "sign", 0.0, 100.0);
            assertEquals(inactive, DivineCombatScaling.serverMultiplier(player, stats), 1.0E-9);
        } finally {
            character.load(before);
        }
    }

    @Test
    void onlyBeerusTeachesUltraEgoAndOnlyAfterTheWholeQuestline() {
        Map<Object, Object> offerings = new HashMap<>();
        // Both masters are offered ultraego, but only beerus's list keeps it. The filter with
        // false removes "UltraEgo" for Beerus despite the differing case, leaving only hakai.
        DivineMasterSkillOfferings.putDivineOffering(offerings, "beerus", List.of("hakai", "ultraego"));
        DivineMasterSkillOfferings.putDivineOffering(offerings, "whis", List.of("kiwave", "ultraego"));
        assertTrue(((List<?>) offerings.get("beerus")).contains("ultraego"));
        assertFalse(((List<?>) offerings.get("whis")).contains("ultraego"));
        assertEquals(List.of("hakai"), UltraEgoUnlockPolicy.filterMasterOffering("Beerus", List.of("hakai", "UltraEgo"), false));

        // The questline counts as complete only at Destroyer rank with every trial bit set.
        // Clearing the RESTRAINT bit fails it, and so does apprentice rank.
        assertTrue(UltraEgoUnlockPolicy.questlineComplete(DestroyerRank.DESTROYER, DestroyerTrial.ALL_MASK));
        assertFalse(UltraEgoUnlockPolicy.questlineComplete(DestroyerRank.DESTROYER,
                DestroyerTrial.ALL_MASK & ~DestroyerTrial.RESTRAINT.bit()));
        assertFalse(UltraEgoUnlockPolicy.questlineComplete(DestroyerRank.APPRENTICE, DestroyerTrial.ALL_MASK));
    }

    @Test
    void glindsAndLegacyDemonsAreOneRaceInAnyCase() {
        // The match ignores case ("GLIND") and accepts the legacy "demon". A null string and a
        // null player both return false; the casts pick which overload is called.
        assertTrue(GlindRace.includes("GLIND"));
        assertTrue(GlindRace.includes("demon"));
        assertFalse(GlindRace.includes("saiyan"));
        assertFalse(GlindRace.includes((String) null));
        assertFalse(GlindRace.includes((Player) null));
    }
}
