/*
 * Checks the Gamma customizer that its key opens: ">" previews the next chest number, Save
 * persists it and closes the screen, and Cancel puts the preview back. Setup keeps a copy of the
 * player's GammaData and main inventory, then saves an unlocked copy with chest number 1, so each
 * test starts from a known look. Teardown saves the kept data back, restores the inventory and
 * closes any screen.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.GammaClientPacketHandler;
import com.dramenix.noeabosses.client.GammaKeyMappings;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Gamma customizer key and the customizer's preview, save and cancel requests. */
class GammaCustomizerScreenTest {
    private ServerPlayer player;
    /**
     * The data as it was before the test, taken with copy() so that later edits to the live data
     * cannot change it.
     */
    private GammaData before;
    private List<ItemStack> inventory;

    @BeforeEach
    void unlockGamma() {
        player = GameSession.get().player();
        before = GammaData.getOrMigrate(player).copy();
        inventory = HeldItem.remember();
        GammaData unlocked = before.copy();
        unlocked.gammaUnlocked = true;
        // Starting at 1 means one click of ">" gives 2, the number the tests expect.
        unlocked.gammaChestNumber = 1;
        GammaData.save(player, unlocked);
        ScreenInput.close();
    }

    @AfterEach
    void restore() {
        GammaData.save(player, before);
        HeldItem.restore(inventory);
        ScreenInput.close();
    }

    @Test
    void theKeyOpensTheCustomizerAndSaveKeepsTheChangedNumber() {
        List<String> shown = ScreenInput.press(GammaKeyMappings.OPEN_CUSTOMIZER);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] GammaCustomizerScreen: Gamma Customizer")), shown.toString());
        ScreenInput.click(">");
        List<String> saved = ScreenInput.click("Save");
        assertTrue(saved.contains("Gamma appearance saved."), saved.toString());
        // A null screen shows that Save closed the customizer on its own.
        assertNull(ScreenInput.screen());
        assertEquals(2, GammaData.getOrMigrate(player).gammaChestNumber);
    }

    @Test
    void cancelAfterAPreviewRestoresTheSavedLook() {
        ScreenInput.press(GammaKeyMappings.OPEN_CUSTOMIZER);
        ScreenInput.click(">");
        // The preview changes only the client's copy: the saved data is checked after Cancel to
        // confirm it still reads 1.
        assertEquals(2, GammaClientPacketHandler.get(player.m_20148_()).gammaChestNumber);
        ScreenInput.click("Cancel");
        assertEquals(1, GammaClientPacketHandler.get(player.m_20148_()).gammaChestNumber);
        assertEquals(1, GammaData.getOrMigrate(player).gammaChestNumber);
    }

    @Test
    void aLockedGammaOpensNoCustomizer() {
        // The loaded data is edited and saved in place; restore() saves the pre-test copy back
        // afterwards.
        GammaData locked = GammaData.getOrMigrate(player);
        locked.gammaUnlocked = false;
        GammaData.save(player, locked);
        ScreenInput.press(GammaKeyMappings.OPEN_CUSTOMIZER);
        assertNull(ScreenInput.screen());
    }
}
