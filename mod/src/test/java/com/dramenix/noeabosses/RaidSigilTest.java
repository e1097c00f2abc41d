/*
 * Uses the sigil from the hand through HeldItem, with the inventory saved before and restored
 * after. It then checks that the open client screen is a RaidScreen. ScreenInput.close runs on
 * both sides so that no screen carries over.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.raid.RaidScreen;
import com.dramenix.noeabosses.raid.RaidContent;

import java.util.List;

import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Raid Sigil opens the raid menu from the hand and is kept. */
class RaidSigilTest {
    private List<ItemStack> inventory;

    @BeforeEach
    void remember() {
        inventory = HeldItem.remember();
        ScreenInput.close();
    }

    @AfterEach
    void restore() {
        HeldItem.restore(inventory);
        ScreenInput.close();
    }

    @Test
    void theSigilOpensTheRaidMenu() {
        ItemStack sigil = new ItemStack(RaidContent.SIGIL.get());
        HeldItem.use(sigil);
        assertTrue(ScreenInput.screen() instanceof RaidScreen, String.valueOf(ScreenInput.screen()));
        // A count still at 1 after use shows that the sigil is not consumed.
        assertEquals(1, sigil.m_41613_());
    }
}
