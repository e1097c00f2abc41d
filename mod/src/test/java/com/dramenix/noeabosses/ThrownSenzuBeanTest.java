/*
 * Checks that pressing the senzu-pouch key while the close-range ACTIVATE key is held spends one
 * pouch bean and leaves the two player values the second assertion compares equal, and that after
 * six played lines the only senzu trace is a dropped bean item, with no thrown bean owned by the
 * player still in the level. Setup reads the player's V090Data. Teardown releases ACTIVATE,
 * removes the drops the test collected, and saves and syncs that data back so later tests see the
 * same pouch.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.CloseRangeCombatKeyMappings;
import com.dramenix.noeabosses.client.V090KeyMappings;
import com.dramenix.noeabosses.entity.ThrownSenzuBeanEntity;
import com.dragonminez.common.init.MainItems;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.client.KeyMapping;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

/** A senzu bean thrown from the pouch that finds no friend lands as a bean on the ground. */
class ThrownSenzuBeanTest {
    /**
     * Drops the test found, kept so teardown can remove them from the world even when the final
     * assertion fails.
     */
    private final List<Entity> found = new ArrayList<>();
    private ServerPlayer player;
    private V090Data before;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        // Read before the test edits anything, so teardown can save it and sync it back to the
        // client.
        before = V090Data.getOrMigrate(player);
        ScreenInput.close();
    }

    @AfterEach
    void restore() {
        // Released here as well, so a failed assertion between holding and releasing the key does
        // not leave it held for later tests.
        KeyMapping.m_90837_(CloseRangeCombatKeyMappings.ACTIVATE.getKey(), false);
        found.forEach(Entity::m_146870_);
        V090Data.save(player, before);
        V090Network.sync(player, before);
    }

    @Test
    void aThrownBeanThatHitsNoOneDropsAsABean() {
        V090Data data = V090Data.getOrMigrate(player);
        // Tier 0 with two beans and a cooldown end of 0 gives the pouch a bean to use, so one use
        // leaves 1, which the first assertion checks.
        data.pouchTier = 0;
        data.pouchBeans = 2;
        data.senzuCooldownEnd = 0;
        V090Data.save(player, data);
        // ACTIVATE is held only around the press; V090KeyActionsTest presses the same key without
        // it and expects the bean to be eaten, while here the bean is expected to be thrown.
        KeyMapping.m_90837_(CloseRangeCombatKeyMappings.ACTIVATE.getKey(), true);
        ScreenInput.press(V090KeyMappings.USE_SENZU_POUCH);
        KeyMapping.m_90837_(CloseRangeCombatKeyMappings.ACTIVATE.getKey(), false);
        assertEquals(1, V090Data.getOrMigrate(player).pouchBeans);
        assertEquals(player.m_21233_(), player.m_21223_());

        // Six played lines give the thrown bean time to land; what they show is ignored.
        for (int line = 0; line < 6; line++) GameSession.play("...");
        List<String> left = new ArrayList<>();
        // Each matching entity adds one label, so a thrown bean the player still owns or a second
        // drop makes the list differ from the single "drop" expected.
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof ThrownSenzuBeanEntity bean && bean.m_19749_() == player) left.add("bean");
            if (entity instanceof ItemEntity item && item.m_32055_().m_150930_(MainItems.SENZU_BEAN.get())) {
                found.add(item);
                left.add("drop");
            }
        }
        assertEquals(List.of("drop"), left);
    }
}
