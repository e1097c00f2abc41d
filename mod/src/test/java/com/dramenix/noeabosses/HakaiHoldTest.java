/*
 * Walks a player through readying Hakai. A command makes Tester a Destroyer apprentice, the stats
 * are edited on the server and synced to the client, and console key lines then charge ki and hold
 * the technique key. The stats are saved when the test instance is built and loaded back
 * afterwards, along with removing the office, sending a fresh sync and playing one line.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.HakaiReadyClient;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.PredefinedTechniques;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A Destroyer apprentice holding the technique key of the Erasure Grab stands ready with Hakai until the key is let go. */
class HakaiHoldTest {
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    private final CompoundTag before = stats.save();

    @AfterEach
    void restore() {
        DestroyerRoleTest.removeFromTheOffice(player);
        stats.load(before);
        // The client keeps the test's synced stats until this sync replaces them; the empty line
        // that follows lets it arrive.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        GameSession.play("");
    }

    @Test
    void holdingTheGrabKeyAfterChargingKiReadiesHakaiUntilItIsLetGo() {
        GameSession.play("/noea v095 destroyer apprentice Tester");
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getSkills().setSkillLevel("kicontrol", 1);
        stats.getTechniques().unlockTechnique(PredefinedTechniques.REGISTRY.get(DivineTechniques.HAKAI_GRAB_ID));
        // The technique sits in slot 0, and the test then holds key "1" and expects Hakai to be
        // armed.
        stats.getTechniques().equipTechnique(0, DivineTechniques.HAKAI_GRAB_ID);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        GameSession.play("!keydown C");
        GameSession.play("!keyup C");
        GameSession.play("!keydown 1");
        GameSession.play("");
        // The failure message carries the power release value, to show how far the C press charged
        // when arming fails.
        assertTrue(HakaiReadyService.armed(player), "power release " + stats.getResources().getPowerRelease());
        // Checks that the client's own player shows the pose, as well as the server having it
        // armed.
        assertTrue(HakaiReadyClient.posing(GameSession.get().minecraft().f_91074_));
        GameSession.play("!keyup 1");
        assertFalse(HakaiReadyService.armed(player));
    }
}
