/*
 * Exercises the Noea encounter entity: it refuses damage until a player talks to it and the
 * countdown runs out, then takes hits capped per blow. On defeat it drops one Noea Resolve, and it
 * keeps its armed state and configuration across a save and load. Each test spawns its Noea
 * through spawnNear, which records it in spawned so that removeSpawned discards it afterward. The
 * challenge helper talks to Noea, then plays three commands so game time passes, and gathers every
 * line shown so the dialogue and boss bar lines can be checked.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.NoeaEncounterEntity;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

class NoeaEncounterBossTest {
    /**
     * Entities a test created; they are discarded after each test, even when an assertion failed.
     */
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void removeSpawned() {
        spawned.forEach(Entity::m_146870_);
        // One more play after the discards lets game time pass before the next test.
        GameSession.play("/noea help");
    }

    private NoeaEncounterEntity spawnNear(ServerPlayer player, double dx) {
        NoeaEncounterEntity noea = (NoeaEncounterEntity) NoeaEntities.NOEA.get().m_20615_(player.m_284548_());
        // The tests pass x offsets of 3, -3 and 6, and every Noea stands 40 blocks along z, so no
        // two encounters share a spot.
        noea.m_7678_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_() + 40.0, 0.0F, 0.0F);
        assertTrue(player.m_284548_().m_7967_(noea));
        spawned.add(noea);
        return noea;
    }

    /** Talks to Noea and waits out the three-second countdown. */
    private static List<String> challenge(ServerPlayer player, NoeaEncounterEntity noea) {
        noea.m_6071_(player, InteractionHand.MAIN_HAND);
        List<String> shown = new ArrayList<>(GameSession.play("/noea help"));
        shown.addAll(GameSession.play("/noea help"));
        shown.addAll(GameSession.play("/noea help"));
        return shown;
    }

    @Test
    void theEncounterArmsOnlyAfterTheChallengeAndCapsEachHit() {
        ServerPlayer player = GameSession.get().player();
        NoeaEncounterEntity noea = spawnNear(player, 3.0);
        float full = noea.m_21223_();
        // Before the challenge the hit is refused: the call returns false and health stays full.
        assertFalse(noea.m_6469_(player.m_9236_().m_269111_().m_269075_(player), 100.0F));
        assertEquals(full, noea.m_21223_());
        List<String> unarmed = GameSession.play("/noea help");
        assertTrue(unarmed.stream().noneMatch(line -> line.startsWith("[boss bar]")), unarmed.toString());

        List<String> shown = challenge(player, noea);
        assertTrue(shown.containsAll(List.of("dialogue.noeabosses.noea.prepare", "dialogue.noeabosses.noea.begin")), shown.toString());
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[boss bar]")), shown.toString());
        assertTrue(noea.m_6469_(player.m_9236_().m_269111_().m_269075_(player), 100_000.0F));
        // A 100000 hit takes exactly 512 health, so a single blow is capped at 512.
        assertEquals(full - 512.0F, noea.m_21223_());
    }

    @Test
    void defeatDropsOneNoeaResolveAndTellsTheVictor() {
        ServerPlayer player = GameSession.get().player();
        NoeaEncounterEntity noea = spawnNear(player, -3.0);
        challenge(player, noea);
        // Max health is set to 400, below the 512 cap, so the one capped hit that follows defeats
        // Noea.
        noea.applyEncounterConfiguration(1, 1.0, 400.0, true);
        noea.m_6469_(player.m_9236_().m_269111_().m_269075_(player), 100_000.0F);
        List<String> shown = GameSession.play("/noea help");

        assertFalse(noea.m_6084_());
        assertTrue(shown.contains("dialogue.noeabosses.noea.defeated"), shown.toString());
        List<ItemEntity> drops = new ArrayList<>();
        for (Entity entity : player.m_284548_().m_8583_()) {
            // Counts only Noea Resolve stacks near the defeated Noea; they join spawned so the
            // teardown removes them too.
            if (entity instanceof ItemEntity item && item.m_20280_(noea) < 16.0
                    && item.m_32055_().m_150930_(NoeaItems.NOEA_RESOLVE.get())) drops.add(item);
        }
        spawned.addAll(drops);
        assertEquals(1, drops.size());
    }

    @Test
    void anArmedEncounterReloadsArmedWithItsConfiguration() {
        ServerPlayer player = GameSession.get().player();
        NoeaEncounterEntity noea = spawnNear(player, 6.0);
        challenge(player, noea);
        noea.applyEncounterConfiguration(77, 12.5, 300.0, true);
        // The saved tag of the armed Noea is loaded into a fresh entity that was never challenged.
        CompoundTag saved = noea.m_20240_(new CompoundTag());

        ServerLevel level = player.m_284548_();
        NoeaEncounterEntity reloaded = (NoeaEncounterEntity) NoeaEntities.NOEA.get().m_20615_(level);
        reloaded.m_20258_(saved);
        assertEquals(77, reloaded.getConfiguredPower());
        assertEquals(300.0, reloaded.getConfiguredMaxHealth());
        // The reloaded Noea stays armed: it no longer accepts configuration and takes a 10-damage
        // hit at once.
        assertFalse(reloaded.canConfigureEncounter());
        assertTrue(reloaded.m_6469_(player.m_9236_().m_269111_().m_269075_(player), 10.0F));
    }
}
