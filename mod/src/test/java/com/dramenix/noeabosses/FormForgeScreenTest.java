/*
 * Drives the form designer's Form Forge screen and its colour picker through clicks and typed
 * text, then reads the tier and design the server stored. Setup records the character-created
 * flag, the V090Data and the training points. It then marks the character created, gives 600,000
 * TP and spawns the designer 2 blocks away. Teardown writes those records back, reconciles the
 * form skill and removes the designer.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.FormColorPickerScreen;
import com.dramenix.noeabosses.client.FormCreatorScreen;
import com.dramenix.noeabosses.entity.FormDesignerEntity;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Capsule Corp form designer's Form Forge screen and its colour picker: the unlock and save requests. */
class FormForgeScreenTest {
    private ServerPlayer player;
    private StatsData stats;
    private FormDesignerEntity designer;
    private boolean created;
    private V090Data before;
    private double points;

    @BeforeEach
    void standByTheDesigner() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        created = stats.getStatus().isHasCreatedCharacter();
        // Kept to be saved back in teardown.
        before = V090Data.getOrMigrate(player);
        points = stats.getResources().getTrainingPointsExact();
        stats.getStatus().setHasCreatedCharacter(true);
        // Enough for the 500,000 TP first tier bought by the unlock button.
        stats.getResources().setTrainingPointsExact(600_000);
        designer = NoeaEntities.FORM_DESIGNER.get().m_20615_(player.m_284548_());
        designer.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(designer);
        ScreenInput.close();
    }

    @AfterEach
    void restore() {
        V090Data.save(player, before);
        CustomFormService.reconcileUnlockedSkill(stats, before);
        stats.getStatus().setHasCreatedCharacter(created);
        stats.getResources().setTrainingPointsExact(points);
        designer.m_146870_();
        ScreenInput.close();
    }

    @Test
    void theDesignerOpensTheForgeAndItsUnlockButtonBuysTheFirstForm() {
        List<String> shown = ScreenInput.interact(designer);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] FormCreatorScreen: Capsule Corp Form Forge")), shown.toString());
        // The button label carries the tier and its price. Clicking it must buy tier 1 and leave
        // the forge screen open.
        ScreenInput.click("UNLOCK FORM I  •  500,000 TP");
        assertEquals(1, V090Data.getOrMigrate(player).customFormTier);
        assertInstanceOf(FormCreatorScreen.class, ScreenInput.screen());
    }

    @Test
    void aColourChosenInThePickerIsSavedWithTheForm() {
        openTheHairColourPickerOfFormI();
        assertInstanceOf(FormColorPickerScreen.class, ScreenInput.screen());
        // The typed hex must survive the picker's Use Colour and the forge's save into the stored
        // tier-1 design.
        ScreenInput.type("Hex colour: #55E7FF");
        ScreenInput.click("Use Colour");
        ScreenInput.click("SAVE FORM I");
        assertEquals(0x55E7FF, CustomFormDesign.from(V090Data.getOrMigrate(player), 1).hairColor());
    }

    @Test
    void theSaturationAndValueSlidersSetTheChosenColour() {
        openTheHairColourPickerOfFormI();
        ScreenInput.type("Hex colour: #FF0000");
        ScreenInput.click("Saturation");
        ScreenInput.click("Value");
        ScreenInput.click("Use Colour");
        ScreenInput.click("SAVE FORM I");
        // 0x804040 is hue 0 with value 128/255 and saturation one half: red 0x80, and green and
        // blue 0x80 × 0.5 = 0x40. This is what the two slider clicks must turn pure red into.
        assertEquals(0x804040, CustomFormDesign.from(V090Data.getOrMigrate(player), 1).hairColor());
    }

    /** With Form I owned, the designer's forge is opened and its hair colour picker chosen. */
    private void openTheHairColourPickerOfFormI() {
        V090Data data = V090Data.getOrMigrate(player);
        // Sets tier 1 directly, without a purchase, so the picker tests spend no TP.
        data.customFormTier = 1;
        V090Data.save(player, data);
        ScreenInput.interact(designer);
        ScreenInput.click("Choose Hair colour");
    }
}
