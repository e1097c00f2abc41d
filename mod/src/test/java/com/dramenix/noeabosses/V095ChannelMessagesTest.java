/*
 * Drives the v095 network entry points from the test side and checks what each one leaves behind.
 * Test Lab requests are sent, a game line is played, and the shown messages are compared with a
 * tag search around the player. The candy conversion and Hakai death prank syncs are checked
 * through the client-side state they feed: the conversion scale and the one-shot prank flag.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.dramenix.noeabosses.client.ClientCandyConversionPresentation;
import com.dramenix.noeabosses.client.HakaiDeathPrankClientState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

/** The v095 channel: the Test Lab's requests, and the candy conversion and Hakai death prank sent to the client. */
class V095ChannelMessagesTest {
    /**
     * Taken from the shared session for each test instance, so every test talks to the same
     * player.
     */
    private final ServerPlayer player = GameSession.get().player();

    @Test
    void theTestLabSpawnsTheDivineGalleryAndClearsIt() {
        V095Network.request(V095TestAction.SPAWN_DIVINE_RENDER_GALLERY);
        // The messages are read from the line played after the request, and the count in the text
        // must agree with the four tagged entities that gallery() finds.
        List<String> shown = GameSession.play("...");
        assertTrue(shown.contains("Spawned 4 divine render subjects. Walk around them to inspect both faces of ears and halos."), shown.toString());
        assertEquals(4, gallery().size());
        V095Network.request(V095TestAction.CLEAR_DIVINE_RENDER_GALLERY);
        shown = GameSession.play("...");
        // The cleared count must match the four spawned, and the tag search then finds none left.
        assertTrue(shown.contains("Cleared 4 nearby v0.95 divine render subject(s)."), shown.toString());
        assertEquals(0, gallery().size());
    }

    @Test
    void aCandyConversionShrinksTheEntityAfterItsGlow() {
        // The zombie is created but never added to the level; the test only reads its scale from
        // the client presentation.
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        long now = GameSession.get().minecraft().f_91073_.m_46467_();
        // Starting the conversion at a time just read from the client keeps the scale at exactly
        // 1.0 right after the sync; only after a played line does it fall below 1.0.
        V095Network.syncCandyConversion(player, new CandyConversionS2CPacket(zombie.m_19879_(), now, 40));
        assertEquals(1.0F, ClientCandyConversionPresentation.scale(zombie, 0.0F));
        GameSession.play("...");
        assertTrue(ClientCandyConversionPresentation.scale(zombie, 0.0F) < 1.0F);
    }

    @Test
    void theHakaiDeathPrankIsArmedOnce() {
        // The prank flag is one-shot: the first consume returns true and clears it, so the second
        // returns false.
        V095Network.syncHakaiDeathPrank(player);
        assertTrue(HakaiDeathPrankClientState.consume());
        assertFalse(HakaiDeathPrankClientState.consume());
    }

    /**
     * Entities carrying the gallery tag within the 96.0 reach around the player; both the spawn
     * and the clear checks rely on the subjects landing inside it.
     */
    private List<Entity> gallery() {
        return player.m_284548_().m_6249_(player, player.m_20191_().m_82400_(96.0),
                entity -> entity.m_19880_().contains("noeabosses.v095.divine_render_gallery"));
    }
}
