package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** The void below the world hurts a player who falls into it, except in Deep Space, where the mod spares the player for its hunter. */
class VoidDamageTest {
    @Test
    void theVoidHurtsAPlayerBelowTheOverworldButNotBelowDeepSpace() {
        ServerPlayer player = GameSession.get().player();
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        GameSession.play("/noea test refill");
        float full = player.m_21223_();
        GameSession.play("/tp @s ~ -200 ~");
        assertTrue(player.m_21223_() < full, "hurt by the void: " + player.m_21223_());

        GameSession.toDeepSpace();
        GameSession.play("/noea test refill");
        GameSession.play("/tp @s ~ -200 ~");
        GameSession.play("");
        assertEquals(DeepSpaceTravel.SPACE, player.m_9236_().m_46472_());
        assertTrue(player.m_20186_() < -64.0);
        assertEquals(full, player.m_21223_());
        home.put();
        GameSession.play("/noea test refill");
    }
}
