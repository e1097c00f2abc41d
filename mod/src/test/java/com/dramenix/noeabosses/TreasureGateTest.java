/*
 * Takes the player into deep space above the Treasure Planet, uses the travel key to reach its
 * surface, then stands the player just before the surface gate, waits for the vault to be built,
 * uses this world's key and steps through the doorway. The arrival height is checked against the
 * gate's. The finally block removes the planet entity, sends a deep-space sync, returns the held
 * item, removes the reveal tag and puts the player back at the recorded spot, so a failure at any
 * step still leaves the player where they began.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.DeepSpaceKeyMappings;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The Treasure Planet's gate, opened with this world's locator, takes a player walking through it down into the vault. */
class TreasureGateTest {
    @Test
    void walkingThroughTheOpenedGateEntersTheVault() {
        ServerPlayer player = GameSession.get().player();
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        ItemStack held = player.m_21120_(InteractionHand.MAIN_HAND);
        DeepSpacePlanetEntity planet = null;
        try {
            GameSession.toDeepSpace();
            // Removed so an entry cooldown left by earlier play does not hold back this trip.
            player.getPersistentData().m_128473_("NoeaDeepSpaceEntryCooldown");
            ServerLevel space = player.m_284548_();
            var body = TreasurePlanetService.body(space);
            // 400 above the body's centre; after one line the loop below looks for the planet
            // entity by its id.
            player.m_6021_(body.x(), body.y() + 400.0D, body.z());
            GameSession.play("");
            // If several entities match, the last one is kept; the assertion needs only one.
            for (Entity entity : space.m_8583_()) {
                if (entity instanceof DeepSpacePlanetEntity found && found.getPlanetId() == TreasurePlanetData.ID) planet = found;
            }
            assertNotNull(planet);
            // 20 above the visual surface, that is centre height plus radius, is where the travel
            // key is pressed.
            player.m_6021_(planet.getVisualCenter().f_82479_, planet.getVisualCenter().f_82480_ + planet.getVisualRadius() + 20.0D,
                    planet.getVisualCenter().f_82481_);
            GameSession.play("");
            ScreenInput.press(DeepSpaceKeyMappings.TRAVEL_TO_PLANET);
            // Atmosphere travel gets at most 10 lines to finish; the next assertion catches a trip
            // that is still running.
            for (int line = 0; line < 10 && AtmosphereTravelService.active(player); line++) GameSession.play("");
            assertEquals(DeepSpaceTravel.PLANET_SURFACE, player.m_9236_().m_46472_());

            BlockPos gate = TreasurePlanetService.surfaceGate();
            // Offset -0.1 on the gate's third coordinate, then +0.9 later: the first keeps the
            // player before the doorway, the second carries them through it.
            player.m_6021_(gate.m_123341_() + 0.5D, gate.m_123342_(), gate.m_123343_() - 0.1D);
            TreasurePlanetData data = TreasurePlanetData.get(GameSession.get().server().m_129783_());
            // Up to 30 lines waiting for embeddedBuilt, so the key is used only once the vault
            // exists.
            for (int line = 0; line < 30 && !data.embeddedBuilt; line++) GameSession.play("");
            // The same key item that TreasureLocatorTest builds, placed in the main hand and used
            // directly.
            player.m_8061_(EquipmentSlot.MAINHAND, TreasurePlanetService.key(data));
            player.m_21120_(InteractionHand.MAIN_HAND).m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
            List<String> shown = GameSession.play("");
            assertTrue(shown.contains("The key awakens the vault. Step through the triangular doorway."), shown.toString());

            player.m_6021_(gate.m_123341_() + 0.5D, gate.m_123342_(), gate.m_123343_() + 0.9D);
            GameSession.play("");
            assertEquals(DeepSpaceTravel.PLANET_SURFACE, player.m_9236_().m_46472_());
            // Still in the surface dimension, 134 below the gate within 1 block; a gate at height
            // 200 expects 66.
            assertEquals(gate.m_123342_() - 134, player.m_20186_(), 1.0D);
        } finally {
            if (planet != null) planet.m_146870_();
            DeepSpaceNetwork.sync(player, false, 0, 0, 0L);
            player.m_8061_(EquipmentSlot.MAINHAND, held);
            player.getPersistentData().m_128473_("NoeaTreasureRevealUntil");
            home.put();
            GameSession.play("");
        }
    }
}
