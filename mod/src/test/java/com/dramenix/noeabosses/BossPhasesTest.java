/*
 * Spawns bosses 30 blocks from the player and hits them with player damage to check each one's
 * damage rules, phase changes and reload behaviour. spawnNear registers every entity so
 * removeSpawned can discard it after the test. Playing a command lets the game advance one turn,
 * which triggers regeneration, awakening or despawning before the next check. Reload cases copy a
 * boss into a fresh entity through its saved tag and check that health and damage rules carry
 * over.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.BeerusBossEntity;
import com.dramenix.noeabosses.entity.NoeaDestroyerEntity;
import com.dramenix.noeabosses.entity.NoeaKidBuuEntity;
import com.dramenix.noeabosses.entity.WhisBossEntity;
import com.dramenix.noeabosses.raid.RaidBrolyEntity;
import com.dramenix.noeabosses.raid.RaidContent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Bosses as a player fights them: Beerus and Whis, the Noea Destroyer, the Kid-Buu-class Noea and a stray raid boss. */
class BossPhasesTest {
    /**
     * Each test adds its entities here; removeSpawned discards them all.
     */
    private final List<Entity> spawned = new ArrayList<>();

    @AfterEach
    void removeSpawned() {
        spawned.forEach(Entity::m_146870_);
        // A played command after removal lets the world process the discards before the next test.
        GameSession.play("/noea help");
    }

    /**
     * Every test passes its own dx (between -12 and 16), so bosses from different tests never
     * spawn at the same spot.
     */
    private <T extends Entity> T spawnNear(Supplier<EntityType<T>> type, double dx) {
        ServerPlayer player = GameSession.get().player();
        T entity = type.get().m_20615_(player.m_284548_());
        entity.m_7678_(player.m_20185_() + dx, player.m_20186_(), player.m_20189_() - 30.0, 0.0F, 0.0F);
        assertTrue(player.m_284548_().m_7967_(entity));
        spawned.add(entity);
        return entity;
    }

    /**
     * A damage source attributed to the session player, so each boss judges the hit as coming from
     * a player.
     */
    private static DamageSource playerHit() {
        ServerPlayer player = GameSession.get().player();
        return player.m_9236_().m_269111_().m_269075_(player);
    }

    @Test
    void beerusTakesAtMostOnePointFromAnyHitAndIgnoresEmptyOnes() {
        BeerusBossEntity beerus = spawnNear(DivineEntities.BEERUS_BOSS, 4.0);
        float full = beerus.m_21223_();
        // A hit of zero is refused outright and leaves health unchanged.
        assertFalse(beerus.m_6469_(playerHit(), 0.0F));
        // Even a hit of 1e9 takes exactly 1.0 from Beerus.
        assertTrue(beerus.m_6469_(playerHit(), 1.0E9F));
        assertEquals(full - 1.0F, beerus.m_21223_());
    }

    @Test
    void whisOnlyTakesAChipAndRegeneratesWhileHurt() {
        WhisBossEntity whis = spawnNear(DivineEntities.WHIS_BOSS, -4.0);
        float full = whis.m_21223_();
        assertTrue(whis.m_6469_(playerHit(), 1.0E9F));
        // A hit of any size takes 0.02 from Whis, within 0.001.
        assertEquals(full - 0.02F, whis.m_21223_(), 1.0E-3F);

        // At 1.0 health, one played command brings Whis to 1001.0, which shows its regeneration
        // while hurt.
        whis.m_21153_(1.0F);
        GameSession.play("/noea help");
        assertEquals(1_001.0F, whis.m_21223_(), 1.0E-3F);
    }

    @Test
    void theDestroyerTakesFixedHitsUntilItsBeastFormWakesAtThreeQuarters() {
        NoeaDestroyerEntity destroyer = spawnNear(NoeaDestroyerEntities.NOEA_DESTROYER, 12.0);
        float full = destroyer.m_21223_();
        // Before it awakens, the Destroyer takes a fixed 16.0 from a hit of any size.
        assertTrue(destroyer.m_6469_(playerHit(), 1.0E9F));
        assertEquals(full - 16.0F, destroyer.m_21223_());

        // Falling to three quarters of full health wakes the beast form on the next turn; health
        // is then back at maximum and each hit takes only 0.05.
        destroyer.m_21153_(full * 0.75F);
        GameSession.play("/noea help");
        assertEquals(destroyer.m_21233_(), destroyer.m_21223_());
        assertTrue(destroyer.m_6469_(playerHit(), 1.0E9F));
        assertEquals(destroyer.m_21233_() - 0.05F, destroyer.m_21223_(), 1.0E-3F);
    }

    @Test
    void anAwakenedDestroyerKeepsItsDamageOnReload() {
        NoeaDestroyerEntity destroyer = spawnNear(NoeaDestroyerEntities.NOEA_DESTROYER, -12.0);
        destroyer.m_21153_(destroyer.m_21233_() * 0.75F);
        GameSession.play("/noea help");
        // Health is set to 500 after awakening; the reloaded copy must keep both the 500 and the
        // 0.05 chip.
        destroyer.m_21153_(500.0F);
        NoeaDestroyerEntity reloaded = NoeaDestroyerEntities.NOEA_DESTROYER.get().m_20615_(destroyer.m_9236_());
        reloaded.m_20258_(destroyer.m_20240_(new CompoundTag()));
        assertEquals(500.0F, reloaded.m_21223_());
        assertTrue(reloaded.m_6469_(playerHit(), 1.0E9F));
        assertEquals(500.0F - 0.05F, reloaded.m_21223_(), 1.0E-3F);
    }

    @Test
    void kidBuuAwakensOnTheFirstLethalHitAndKeepsTheFormOnReload() {
        NoeaKidBuuEntity buu = spawnNear(NoeaEntities.NOEA_KID_BUU, 8.0);
        // The first lethal-sized hit is absorbed: Buu stays alive and returns to full health.
        assertTrue(buu.m_6469_(playerHit(), 100_000.0F));
        assertTrue(buu.m_6084_());
        assertEquals(buu.m_21233_(), buu.m_21223_());

        GameSession.play("/noea help");
        // A hit of 100 after awakening lowers health; the reloaded copy must match it and stay
        // below maximum.
        assertTrue(buu.m_6469_(playerHit(), 100.0F));
        NoeaKidBuuEntity reloaded = NoeaEntities.NOEA_KID_BUU.get().m_20615_(buu.m_9236_());
        reloaded.m_20258_(buu.m_20240_(new CompoundTag()));
        assertEquals(buu.m_21223_(), reloaded.m_21223_());
        assertTrue(reloaded.m_21223_() < reloaded.m_21233_());

        GameSession.play("/noea help");
        // A second huge hit after awakening kills Buu.
        assertTrue(buu.m_6469_(playerHit(), 100_000.0F));
        assertFalse(buu.m_6084_());
    }

    @Test
    void kidBuuAwakensOnItsOwnOnceItFallsToHalfHealth() {
        NoeaKidBuuEntity buu = spawnNear(NoeaEntities.NOEA_KID_BUU, -8.0);
        // Half of maximum health is enough for Buu to awaken on the next turn without any hit.
        buu.m_21153_(buu.m_21233_() * 0.5F);
        GameSession.play("/noea help");
        assertEquals(buu.m_21233_(), buu.m_21223_());
    }

    @Test
    void aRaidBrolyNoRaidOwnsTakesNoHitsAndLeaves() {
        RaidBrolyEntity broly = spawnNear(RaidContent.BROLY, 16.0);
        float health = broly.m_21223_();
        // A raid Broly that no raid owns refuses damage and is removed within three turns.
        assertFalse(broly.m_6469_(playerHit(), 10.0F));
        assertEquals(health, broly.m_21223_());
        for (int line = 0; line < 3; line++) GameSession.play("/noea help");
        assertTrue(broly.m_213877_());
    }
}
