/*
 * Checks that the join log showed the race selection screen, then resets the character and creates
 * a Saiyan through clicks on the creator. With a Saiyan created, the test opens /noearaid and
 * expects a raid lobby state on the client. The finally block leaves the raid, closes the screen
 * and restores the stats, persistent data and tags recorded before the reset.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.raid.RaidClient;
import com.dramenix.noeabosses.raid.RaidEncounter;
import com.dragonminez.common.stats.StatsData;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** DragonMineZ's character creator: shown to a player who joins without a character; the chosen race is created on the server. */
class CharacterCreationTest {
    @Test
    void aNewPlayerCreatesASaiyanThenARaidLobbyOpens() {
        // The screen must already have been shown at join, before any step of this test runs.
        assertTrue(GameSession.joined().stream().anyMatch(line -> line.startsWith("[screen] RaceSelectionScreen")), GameSession.joined().toString());
        ServerPlayer player = GameSession.get().player();
        CompoundTag before = BodySwapService.stats(player).save();
        CompoundTag data = player.getPersistentData().m_6426_();
        Set<String> tags = new HashSet<>(player.m_19880_());
        try {
            // The reset reopens the creator, so the clicks below land on its race and confirm
            // buttons.
            GameSession.play("/noea character reset");
            ScreenInput.click("saiyan");
            ScreenInput.click("Confirm");
            StatsData stats = BodySwapService.stats(player);
            assertTrue(stats.getStatus().isHasCreatedCharacter());
            assertEquals("saiyan", stats.getCharacter().getRace());

            GameSession.play("/noearaid");
            List<String> shown = ScreenInput.click("Create Standard raid");
            // The client's raid snapshot must report LOBBY right after creation; the clicked lines
            // are shown if it fails.
            assertEquals(RaidEncounter.State.LOBBY, RaidClient.snapshot.state(), shown.toString());
        } finally {
            // The raid is left and the screen closed before stats are restored, so neither
            // outlives the test.
            GameSession.play("/noearaid leave");
            ScreenInput.close();
            BodySwapService.stats(player).load(before);
            GameSession.putBackPersistentData(data);
            tags.forEach(player::m_20049_);
        }
    }
}
