package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dramenix.noeabosses.client.V090KeyMappings;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The senzu pouch and Evil Eye keys: each sends its request and the server acts on it. */
class V090KeyActionsTest {
    private ServerPlayer player;
    private StatsData stats;
    private V090Data before;
    private String race;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        before = V090Data.getOrMigrate(player);
        race = stats.getCharacter().getRace();
        ScreenInput.close();
    }

    @AfterEach
    void restore() {
        V090Data.save(player, before);
        V090Network.sync(player, before);
        stats.getCharacter().setRace(race);
        player.m_21153_(player.m_21233_());
    }

    @Test
    void theSenzuKeyEatsABeanFromThePouch() {
        V090Data data = V090Data.getOrMigrate(player);
        data.pouchTier = 0;
        data.pouchBeans = 2;
        data.senzuCooldownEnd = 0;
        V090Data.save(player, data);
        player.m_21153_(player.m_21233_() / 2);
        ScreenInput.press(V090KeyMappings.USE_SENZU_POUCH);
        assertEquals(player.m_21233_(), player.m_21223_());
        assertEquals(1, V090Data.getOrMigrate(player).pouchBeans);
    }

    @Test
    void theEvilEyeKeySpendsTheStoredPowerOnTheNextForm() {
        stats.getCharacter().setRace("demon");
        V090Data data = V090Data.getOrMigrate(player);
        data.demonEvilEye = true;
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
