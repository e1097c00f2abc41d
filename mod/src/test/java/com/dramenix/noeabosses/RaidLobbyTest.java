/*
 * Works the raid command and menu through the console as the client player. Each test begins with
 * a created, alive character. leave runs /noearaid leave after every test so that no lobby
 * survives into the next one. The lobby test checks the server side (dimension and position) and
 * the client's RaidClient.snapshot, which must be null once the player has left.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dramenix.noeabosses.client.raid.RaidClient;
import com.dramenix.noeabosses.raid.RaidArena;
import com.dramenix.noeabosses.raid.RaidDifficulty;
import com.dramenix.noeabosses.raid.RaidEncounter;
import com.dramenix.noeabosses.raid.RaidNetwork;
import com.dramenix.noeabosses.raid.RaidSnapshot;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.BlockEvent;

/** /noearaid: a lobby created from the menu waits in the arena, which guards its members and blocks; leaving sends the player back; bad or hasty requests are refused. */
class RaidLobbyTest {
    private ServerPlayer player;
    private StatsData stats;
    /**
     * Whether a character existed before the test. setUp forces it to true, and leave puts the old
     * value back.
     */
    private boolean created;

    @BeforeEach
    void createACharacter() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        created = stats.getStatus().isHasCreatedCharacter();
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getStatus().setAlive(true);
    }

    @AfterEach
    void leave() {
        GameSession.play("/noearaid leave");
        stats.getStatus().setHasCreatedCharacter(created);
        ScreenInput.close();
    }

    @Test
    void theMenuCreatesALobbyInTheArenaAndLeavingSendsThePlayerHome() {
        // x and z are saved before entering, so the test can check that leaving returns the player
        // to the same place within 1.0E-6.
        double x = player.m_20185_(), z = player.m_20189_();
        GameSession.play("/noearaid");
        List<String> shown = ScreenInput.click("Create Standard raid");
        assertEquals(RaidArena.KEY, player.m_9236_().m_46472_());
        assertEquals(RaidEncounter.State.LOBBY, RaidClient.snapshot.state());
        assertEquals(player.m_20148_(), RaidClient.snapshot.leader());
        // The leader's lobby screen must list the start button, which is matched as a substring of
        // the printed screen.
        assertTrue(shown.stream().anyMatch(line -> line.contains("[Start raid • lock party]")), shown.toString());

        GameSession.play("/noearaid leave");
        // Leaving puts the player back in the level key Level.f_46428_.
        assertEquals(Level.f_46428_, player.m_9236_().m_46472_());
        assertEquals(x, player.m_20185_(), 1.0E-6);
        assertEquals(z, player.m_20189_(), 1.0E-6);
        assertNull(RaidClient.snapshot);
    }

    @Test
    void aLobbyMemberInTheArenaTakesNoOutsideDamageAndCannotBreakItsBlocks() {
        GameSession.play("/noearaid");
        ScreenInput.click("Create Standard raid");
        float health = player.m_21223_();
        // The hurt call returns false and health stays the same, which shows that the arena
        // cancels this damage for a lobby member.
        assertFalse(player.m_6469_(player.m_269291_().m_269425_(), 4.0F));
        assertEquals(health, player.m_21223_());
        BlockPos floor = player.m_20183_().m_7495_();
        // post on the Forge bus returns true when the event was cancelled, so the block under the
        // player cannot be broken.
        assertTrue(MinecraftForge.EVENT_BUS.post(new BlockEvent.BreakEvent(player.m_9236_(), floor, player.m_9236_().m_8055_(floor), player)));
    }

    @Test
    void aRequestWithinEightTicksIsDroppedAndAMissingLobbyOrANonLeaderIsRefused() {
        // JOIN names a random UUID, so no such lobby exists. The START sent right after falls
        // inside the eight-tick window and is dropped, so the next line shows only the
        // missing-lobby reply and the echoed chat.
        RaidNetwork.request(RaidNetwork.Action.JOIN, RaidDifficulty.STANDARD, UUID.randomUUID());
        RaidNetwork.request(RaidNetwork.Action.START, RaidDifficulty.STANDARD, RaidSnapshot.NONE);
        // Sending "..." as chat gives the server a turn to answer, and the echoed chat is the last
        // line.
        assertEquals(List.of("That lobby is no longer available. Refresh the raid menu.", "<Tester> ..."), GameSession.play("..."));
        // Sent after that turn, START is handled and refused, because the player is not a raid
        // leader.
        RaidNetwork.request(RaidNetwork.Action.START, RaidDifficulty.STANDARD, RaidSnapshot.NONE);
        assertEquals(List.of("Only the raid leader can start.", "<Tester> ..."), GameSession.play("..."));
    }
}
