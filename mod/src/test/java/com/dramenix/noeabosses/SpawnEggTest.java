/*
 * Puts a Noea Frieza spawn egg in the main hand, uses it through the !useon play command, then
 * collects every NOEA_FRIEZA entity in the level that passes m_6084_. The finally block calls
 * m_146870_ on each one collected and resets the main hand, so a failed assertion leaves neither
 * boss nor egg.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** A spawn egg used on the ground ahead spawns its boss there and is used up. */
class SpawnEggTest {
    @Test
    void aNoeaFriezaEggUsedOnTheGroundSpawnsHer() {
        ServerPlayer player = GameSession.get().player();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(NoeaItems.NOEA_FRIEZA_SPAWN_EGG.get()));
        List<Entity> spawned = new ArrayList<>();
        try {
            GameSession.play("!useon");
            for (Entity entity : player.m_284548_().m_8583_()) {
                if (entity.m_6095_() == NoeaEntities.NOEA_FRIEZA.get() && entity.m_6084_()) spawned.add(entity);
            }
            // Exactly one must appear: an egg that spawned twice or not at all fails.
            assertEquals(1, spawned.size());
            assertTrue(spawned.get(0).m_20280_(player) < 9.0D, "spawned at " + spawned.get(0).m_20182_());
            // The main-hand stack must then report m_41619_, showing the egg was used up.
            assertTrue(player.m_21205_().m_41619_());
        } finally {
            spawned.forEach(Entity::m_146870_);
            player.m_8061_(EquipmentSlot.MAINHAND, ItemStack.f_41583_);
        }
    }
}
