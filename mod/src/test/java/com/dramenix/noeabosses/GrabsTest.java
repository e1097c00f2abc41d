/*
 * Exercises experimental grabs end to end: requests go out through DeepSpaceNetwork, and
 * GrabService is then asked who holds and who is held. Each test gets a zombie placed 2.2 blocks
 * along z from the player's recorded start, with the main hand emptied and any grab state cleared.
 * Teardown clears grabs again, removes the zombie, gives back the held item and returns the player
 * to the start. It then replays the grab command with the setting read before the test.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/** Experimental grabs as the player asks for them: a grab request, holding, and letting go. */
class GrabsTest {
    private ServerPlayer player;
    private Vec3 start;
    /**
     * The player's grab setting before the test, replayed in restore() as "on" or "off".
     */
    private boolean grabs;
    private Zombie zombie;
    private ItemStack held;

    @BeforeEach
    void faceAZombie() {
        player = GameSession.get().player();
        start = player.m_20182_();
        grabs = ExperimentalFeatures.grabs(player);
        held = player.m_21205_();
        player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        GrabService.clearForTesting(player);
        // The player is put back at its start with both angles at zero before each zombie is
        // spawned.
        player.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0F, 0.0F);
        zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_6034_(start.f_82479_, start.f_82480_, start.f_82481_ + 2.2);
        zombie.m_20242_(true);
        player.m_284548_().m_7967_(zombie);
    }

    @AfterEach
    void restore() {
        GrabService.clearForTesting(player);
        zombie.m_146870_();
        player.m_8061_(EquipmentSlot.MAINHAND, held);
        player.m_7678_(start.f_82479_, start.f_82480_, start.f_82481_, 0.0F, 0.0F);
        GameSession.play("/noea experimental grab " + (grabs ? "on" : "off"));
    }

    /**
     * Sends the action for the zombie's m_19879_() id, with the player's m_146892_() and
     * m_20154_() vectors and a final 1.
     */
    private void request(GrabAction action) {
        DeepSpaceNetwork.sendGrabAction(action, zombie.m_19879_(), player.m_146892_(), player.m_20154_(), 1);
    }

    @Test
    void aGrabRequestWithGrabsOnHoldsTheTargetUntilReleased() {
        GameSession.play("/noea experimental grab on");
        request(GrabAction.ATTEMPT);
        assertTrue(GrabService.isHolder(player));
        assertTrue(GrabService.isHeld(zombie));
        request(GrabAction.RELEASE);
        assertFalse(GrabService.isBusy(player));
        assertFalse(GrabService.isBusy(zombie));
    }

    @Test
    void aTeleportLetsTheTargetGo() {
        GameSession.play("/noea experimental grab on");
        request(GrabAction.ATTEMPT);
        assertTrue(GrabService.isHolder(player));
        // A relative teleport of one block is enough to end the hold on both sides.
        GameSession.play("/tp @s ~ ~ ~1");
        assertFalse(GrabService.isBusy(player));
        assertFalse(GrabService.isBusy(zombie));
    }

    @Test
    void aHeldPlayerWithGrabsOffBreaksOutWithTheGrabKey() {
        GameSession.play("/noea experimental grab on");
        // A second player joins the shared session; the finally block makes it leave again even
        // when an assertion fails.
        GameSession.get().join("Piccolo");
        try {
            ServerPlayer piccolo = GameSession.createSaiyan("Piccolo");
            // Relative coordinates resolve from the command's source, the session player, which
            // puts Piccolo 2.2 blocks the other way along z; the look line then turns the player
            // toward it.
            GameSession.play("/tp Piccolo ~ ~ ~-2.2");
            GameSession.play("!look Piccolo");
            DeepSpaceNetwork.sendGrabAction(GrabAction.ATTEMPT, piccolo.m_19879_(), player.m_146892_(), player.m_20154_(), 1);
            assertTrue(GrabService.isHeld(piccolo));
            // All BREAKOUT_PRESSES presses of the grab key go in one line from Piccolo, whose own
            // grab setting is never switched on.
            GameSession.play("@Piccolo !key " + String.join(" ", Collections.nCopies(GrabService.BREAKOUT_PRESSES, "key.noeabosses.grab")));
            assertFalse(GrabService.isHeld(piccolo), "the held player's presses break the grab");
        } finally {
            GameSession.get().leave("Piccolo");
        }
    }

    @Test
    void grabsOffIgnoreTheRequestAndAHolderCannotSwingOrdinarily() {
        GameSession.play("/noea experimental grab off");
        request(GrabAction.ATTEMPT);
        assertFalse(GrabService.isBusy(player));

        GameSession.play("/noea experimental grab on");
        request(GrabAction.ATTEMPT);
        // Health is read before the swing, so an unchanged value afterwards shows that the
        // ordinary attack did nothing.
        float health = zombie.m_21223_();
        player.m_5706_(zombie);
        assertEquals(health, zombie.m_21223_(), "the ordinary swing is cancelled while holding");

        GameSession.play("/noea experimental grab off");
        assertFalse(GrabService.isBusy(zombie), "switching grabs off lets go");
    }
}
