/*
 * Each test calls one DeepSpaceNetwork send from the server side, then at once reads the
 * client-side holder that the message updates, with no line played in between. Tests whose changes
 * would outlive them restore them afterwards: the grab victim, the warning exposure, the local
 * player's position and motion, the open screen, and the atlas nodes. The server player and the
 * client's local player are taken from the shared session when each test instance is built.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.dramenix.noeabosses.client.CelestialDestructionClient;
import com.dramenix.noeabosses.client.ClientGrabState;
import com.dramenix.noeabosses.client.DeadSpaceWarningHud;
import com.dramenix.noeabosses.client.DeepSpaceFarLandmarks;
import com.dramenix.noeabosses.client.DeepSpaceMoonState;
import com.dramenix.noeabosses.client.GalaxyClientState;
import com.dramenix.noeabosses.client.HakaiReadyClient;
import com.dramenix.noeabosses.client.SuperDragonBallRadarClientState;
import com.dramenix.noeabosses.client.SuperShenronWishScreen;
import com.dramenix.noeabosses.client.WildlifeAppearanceClient;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.phys.Vec3;

/** The deep_space channel's messages to the client, each sent as the server sends it and read back from what the client keeps. */
class DeepSpaceClientMessagesTest {
    private final ServerPlayer player = GameSession.get().player();
    private final LocalPlayer local = GameSession.get().minecraft().f_91074_;

    @Test
    void theRadarPointsAtTheStarItWasGiven() {
        // The radar is sent active with star 4 and a position, then inactive with star 0 and
        // BlockPos.f_121853_. The second send checks only the active flag, so the star and
        // position it carries are not asserted.
        DeepSpaceNetwork.syncRadar(player, true, 4, new BlockPos(120, 70, -40));
        assertTrue(SuperDragonBallRadarClientState.isActive());
        assertEquals(4, SuperDragonBallRadarClientState.getStar());
        assertEquals(new BlockPos(120, 70, -40), SuperDragonBallRadarClientState.getPosition());
        DeepSpaceNetwork.syncRadar(player, false, 0, BlockPos.f_121853_);
        assertFalse(SuperDragonBallRadarClientState.isActive());
    }

    @Test
    void theMoonStateFollowsEveryPlayersBroadcast() {
        // Sent to the whole server rather than one player, and flipped both ways, so the test ends
        // with the Moon shown as whole.
        DeepSpaceNetwork.broadcastMoonState(player.f_8924_, true);
        assertTrue(DeepSpaceMoonState.isDestroyed());
        DeepSpaceNetwork.broadcastMoonState(player.f_8924_, false);
        assertFalse(DeepSpaceMoonState.isDestroyed());
    }

    @Test
    void aGrabMarksTheHolderAndTheVictimUntilItIsReleased() {
        // The victim is a real zombie, placed one block along x from the player and added to the
        // level, so its entity id is a live one. The false send must clear both the holder id and
        // the victim id.
        Zombie victim = EntityType.f_20501_.m_20615_(player.m_284548_());
        victim.m_6034_(player.m_20185_() + 1, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(victim);
        try {
            DeepSpaceNetwork.syncGrabState(player, victim, true);
            assertTrue(ClientGrabState.isHolder(player.m_19879_()));
            assertTrue(ClientGrabState.isVictim(victim.m_19879_()));
            DeepSpaceNetwork.syncGrabState(player, victim, false);
            assertFalse(ClientGrabState.isHolder(player.m_19879_()));
            assertFalse(ClientGrabState.isVictim(victim.m_19879_()));
        } finally {
            victim.m_146870_();
        }
    }

    @Test
    void aReadyHakaiPosesTheHolderOnEveryClient() {
        // Broadcast for the server player but read against the client's local player, so the pose
        // must reach the client's own entity.
        DeepSpaceNetwork.broadcastHakaiReady(player, true);
        assertTrue(HakaiReadyClient.posing(local));
        DeepSpaceNetwork.broadcastHakaiReady(player, false);
        assertFalse(HakaiReadyClient.posing(local));
    }

    @Test
    void wildlifeKeepsTheColourAndShapeSentForIt() {
        // The packet carries the local player's UUID with colour 3 and shape 2, and the client
        // returns them when looked up by that entity.
        DeepSpaceNetwork.wildlife(player, new WildlifeAppearancePacket(local.m_20148_(), 3, 2));
        assertEquals(3, WildlifeAppearanceClient.color(local));
        assertEquals(2, WildlifeAppearanceClient.shape(local));
    }

    @Test
    void farLandmarksAreOwnedByTheirBodyId() {
        Vec3 far = local.m_20182_().m_82520_(100_000.0, 0.0, 0.0);
        // The landmark is sent at the far point, and ownership is asked at that same point within
        // 10.0. Only the body id separates the two checks: 91001 is owned and 91002 is not.
        DeepSpaceNetwork.syncLandmarks(player, List.of(new DeepSpaceLandmarksPacket.Entry((byte) 0, 91_001L, 7L,
                far.f_82479_, far.f_82480_, far.f_82481_, 1, 2, 0)));
        assertTrue(DeepSpaceFarLandmarks.ownsDistantBody(91_001L, far, 10.0));
        assertFalse(DeepSpaceFarLandmarks.ownsDistantBody(91_002L, far, 10.0));
    }

    @Test
    void aDestructionIsShownFromTheAgeItWasSentAt() {
        DeepSpaceNetwork.destruction(player, new CelestialDestructionPacket(91_003L, 5L, 10.0, 80.0, 10.0, 30.0F, 0, 1, 4));
        // Looked up by the body id 91003, the shown packet must keep radius 30.0 and have an age
        // of at least 4.
        CelestialDestructionPacket shown = CelestialDestructionClient.current(91_003L);
        assertNotNull(shown);
        assertEquals(30.0F, shown.radius());
        assertTrue(shown.age() >= 4);
    }

    @Test
    void theVoidThreatSetsTheWarningExposure() {
        // The prior exposure is kept and sent back at the end, so the HUD returns to its earlier
        // value.
        int before = DeadSpaceWarningHud.exposure;
        DeepSpaceNetwork.voidThreat(player, 57);
        assertEquals(57, DeadSpaceWarningHud.exposure);
        DeepSpaceNetwork.voidThreat(player, before);
    }

    @Test
    void aTreasureTransferLiftsTheLocalPlayerAndKeepsItsMotion() {
        Vec3 at = local.m_20182_();
        try {
            // A lift of 6 must add exactly 6.0 to the local player's height and set vertical
            // motion to 0.4, within 1e-6; position and motion are reset in finally.
            DeepSpaceNetwork.treasureTransfer(player, new TreasureTransferPacket(6, new Vec3(0.0, 0.4, 0.0)));
            assertEquals(at.f_82480_ + 6.0, local.m_20186_(), 1.0E-6);
            assertEquals(0.4, local.m_20184_().f_82480_, 1.0E-6);
        } finally {
            local.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_);
            local.m_20256_(Vec3.f_82478_);
        }
    }

    @Test
    void theSuperShenronWishScreenOpensForTheDragon() {
        try {
            // Only the client's current screen is checked, which must become the wish screen;
            // ScreenInput closes it afterwards.
            DeepSpaceNetwork.openSuperShenronWishes(player, 4242);
            assertInstanceOf(SuperShenronWishScreen.class, GameSession.get().minecraft().f_91080_);
        } finally {
            ScreenInput.close();
        }
    }

    @Test
    void aPlanetNameRenamesOnlyThatBodyInTheAtlas() {
        List<GalaxySnapshotPacket.Node> before = GalaxyClientState.nodes;
        // The atlas node list is a public static field, swapped here for two known nodes and
        // restored in finally. Renaming 91004 must change only its name and keep the order.
        GalaxyClientState.nodes = List.of(node(91_004L, "Old Vegeta"), node(91_005L, "Namek"));
        try {
            DeepSpaceNetwork.planetName(player, new PlanetNamePacket(91_004L, "New Vegeta"));
            assertEquals(List.of("New Vegeta", "Namek"), GalaxyClientState.nodes.stream().map(GalaxySnapshotPacket.Node::name).toList());
        } finally {
            GalaxyClientState.nodes = before;
        }
    }

    private static GalaxySnapshotPacket.Node node(long id, String name) {
        // Builds an atlas node around a landmark entry at the origin; only the id and the name
        // differ between nodes.
        return new GalaxySnapshotPacket.Node(new DeepSpaceLandmarksPacket.Entry((byte) 0, id, 1L, 0.0, 0.0, 0.0, 1, 0, 0), name, 1, true, false);
    }
}
