/*
 * Presses four key mappings through ScreenInput and checks the server-side result in V090Data or
 * the DragonMineZ stats. Setup records the player's V090Data, race and current energy. Teardown
 * saves and syncs the V090Data back, restores race and energy, sends a stats sync, and calls
 * m_21153_ with the full m_21233_ value where the senzu test passed half of it. Tests that change
 * stats send StatsSyncS2C before pressing, so the client has the changed stats when the key is
 * handled.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.DeepSpaceKeyMappings;
import com.dramenix.noeabosses.client.V090KeyMappings;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The aura, senzu pouch, Evil Eye and Majin goo keys: each sends its request and the server acts on it. */
class V090KeyActionsTest {
    private ServerPlayer player;
    private StatsData stats;
    private V090Data before;
    private String race;
    private float energy;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        before = V090Data.getOrMigrate(player);
        race = stats.getCharacter().getRace();
        energy = stats.getResources().getCurrentEnergy();
        ScreenInput.close();
    }

    @AfterEach
    void restore() {
        V090Data.save(player, before);
        V090Network.sync(player, before);
        stats.getCharacter().setRace(race);
        stats.getResources().setCurrentEnergy(energy);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        player.m_21153_(player.m_21233_());
    }

    @Test
    void theAuraKeyTurnsOnThePermanentAuraOfAKiController() {
        // Both recorded so finally can remove the skill only if the test added it and put the aura
        // flag back.
        boolean learned = stats.getSkills().hasSkill("kicontrol");
        boolean aura = stats.getStatus().isPermanentAura();
        // kicontrol at level 1 meets the aura key's ki-control precondition, and the aura starts
        // off so only the press can turn it on.
        stats.getSkills().setSkillLevel("kicontrol", 1);
        stats.getStatus().setPermanentAura(false);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        try {
            ScreenInput.press(V090KeyMappings.TOGGLE_AURA);
            assertTrue(stats.getStatus().isPermanentAura());
        } finally {
            if (!learned) stats.getSkills().removeSkill("kicontrol");
            stats.getStatus().setPermanentAura(aura);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        }
    }

    @Test
    void theSenzuKeyEatsABeanFromThePouch() {
        V090Data data = V090Data.getOrMigrate(player);
        data.pouchTier = 0;
        data.pouchBeans = 2;
        data.senzuCooldownEnd = 0;
        V090Data.save(player, data);
        // Half of m_21233_ first, so the equality after the press shows the bean's effect; without
        // ACTIVATE held, the bean is eaten, not thrown.
        player.m_21153_(player.m_21233_() / 2);
        ScreenInput.press(V090KeyMappings.USE_SENZU_POUCH);
        assertEquals(player.m_21233_(), player.m_21223_());
        // Two beans in, one left: one press uses one bean.
        assertEquals(1, V090Data.getOrMigrate(player).pouchBeans);
    }

    @Test
    void theGooKeyOfAMajinThrowsGooAndStartsTheCooldown() {
        // A majin with full energy; afterwards energy must be below max, which shows the goo cost
        // energy.
        stats.getCharacter().setRace("majin");
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        V090Data data = V090Data.getOrMigrate(player);
        // Cleared to 0 so any cooldown end set later than the level's m_46467_ value passes.
        data.absorptionCooldownEnd = 0;
        V090Data.save(player, data);
        player.getPersistentData().m_128379_("NoeaGooCooldownV1", true);
        ScreenInput.press(DeepSpaceKeyMappings.MAJIN_GOO);
        assertTrue(V090Data.getOrMigrate(player).absorptionCooldownEnd > player.m_284548_().m_46467_());
        assertTrue(stats.getResources().getCurrentEnergy() < stats.getMaxEnergy());
    }

    @Test
    void theEvilEyeKeySpendsTheStoredPowerOnTheNextForm() {
        stats.getCharacter().setRace("demon");
        V090Data data = V090Data.getOrMigrate(player);
        data.demonEvilEye = true;
        // 1000 stored power, form 0 and no lockout: one press must reach form 1 and spend all
        // 1000, leaving 0.
        data.demonEvilEyePower = 1000;
        data.demonEvilEyeForm = 0;
        data.demonEvilEyeLockoutEnd = 0;
        V090Data.save(player, data);
        ScreenInput.press(V090KeyMappings.EVIL_EYE_TRANSFORM);
        V090Data after = V090Data.getOrMigrate(player);
        assertEquals(1, after.demonEvilEyeForm);
        assertEquals(0, after.demonEvilEyePower);
    }
}
