/*
 * Checks that syncing the Beerus planet unlock from the server player adds TAG to the client
 * player's m_19880_ set when true and removes it when false.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

/** The sparring channel's Beerus planet unlock, as the client keeps it on its own player. */
class SparringClientMessagesTest {
    private static final String TAG = "noeabosses.beerus_planet_unlocked";

    @Test
    void theBeerusPlanetUnlockFollowsTheServer() {
        ServerPlayer player = GameSession.get().player();
        LocalPlayer local = GameSession.get().minecraft().f_91074_;
        try {
            SparringNetwork.syncBeerusPlanetUnlock(player, true);
            assertTrue(local.m_19880_().contains(TAG));
            SparringNetwork.syncBeerusPlanetUnlock(player, false);
            assertFalse(local.m_19880_().contains(TAG));
        } finally {
            // Re-sends whatever the server player's own set holds, so the client is left matching
            // the server even when an assertion fails.
            SparringNetwork.syncBeerusPlanetUnlock(player, player.m_19880_().contains(TAG));
        }
    }
}
