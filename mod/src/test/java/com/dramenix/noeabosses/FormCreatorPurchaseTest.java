/*
 * Spawns a form designer beside the player, buys custom form tiers and saves designs through
 * FormCreatorNetwork, then checks the stored V090Data, the training points and the granted form
 * skill. It also checks what an active custom form does to damage, energy and speed. Setup records
 * the V090Data tag and the exact training points. Teardown removes the designer, clears the active
 * form, writes the tag back under V090Data.ROOT, reconciles the form skill with it, and restores
 * the points and health. Every request is followed by one empty session play, whose returned lines
 * carry the server's replies.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.FormDesignerEntity;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Buying, designing and wearing a custom form at the Capsule Corp form designer. */
class FormCreatorPurchaseTest {
    private FormDesignerEntity designer;
    private CompoundTag savedData;
    private double savedPoints;

    /**
     * Fetched on every call rather than kept, so each helper reads the session's current player.
     */
    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    private static StatsData stats() {
        return StatsProvider.get(StatsCapability.INSTANCE, player()).orElse(null);
    }

    private static V090Data data() {
        return V090Data.getOrMigrate(player());
    }

    @BeforeEach
    void placeTheDesigner() {
        ServerPlayer player = player();
        // Tag copy of the player's V090Data, put back under V090Data.ROOT in teardown.
        savedData = V090Data.getOrMigrate(player).toTag(true);
        savedPoints = stats().getResources().getTrainingPointsExact();
        designer = NoeaEntities.FORM_DESIGNER.get().m_20615_(player.m_284548_());
        // Places the designer 3 blocks from the player along the first coordinate, close enough
        // for purchases. The far-designer test moves it to 20.
        designer.m_7678_(player.m_20185_() + 3.0D, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        player.m_284548_().m_7967_(designer);
    }

    @AfterEach
    void forgetTheForms() {
        designer.m_146870_();
        stats().getCharacter().clearActiveForm();
        player().getPersistentData().m_128365_(V090Data.ROOT, savedData);
        // Runs after the data is put back, so the form skill matches the restored tier and not the
        // tier a test bought.
        CustomFormService.reconcileUnlockedSkill(stats(), data());
        stats().getResources().setTrainingPointsExact(savedPoints);
        // Heals the player back to full, since the damage tests hurt them.
        player().m_21153_(player().m_21233_());
        Screens.settle();
    }

    /**
     * Sends the purchase with this designer's entity id and the tier. The empty play then returns
     * the server's reply lines.
     */
    private List<String> purchase(int tier) {
        FormCreatorNetwork.purchase(designer.m_19879_(), tier);
        return GameSession.play("");
    }

    @Test
    void buyingTheFirstTierSpendsItsPriceAndGrantsTheFormSkill() {
        List<String> greeted = ScreenInput.interact(designer);
        assertTrue(greeted.contains("dialogue.noeabosses.form_designer.intro"), greeted.toString());
        assertTrue(greeted.stream().anyMatch(line -> line.startsWith("[screen] FormCreatorScreen")), greeted.toString());
        // 600,000 TP minus the tier-1 price of 500,000 leaves the 100,000 checked below. The
        // unlock message carries tier 1 and that price.
        stats().getResources().setTrainingPointsExact(600_000.0D);
        List<String> shown = purchase(1);
        assertTrue(shown.contains("message.noeabosses.form_creator.unlocked 1, 500000"), shown.toString());
        assertEquals(1, data().customFormTier);
        assertEquals(100_000.0D, stats().getResources().getTrainingPointsExact());
        assertTrue(stats().getSkills().hasSkill(CustomFormService.GROUP));
    }

    @Test
    void tiersAreSoldInOrderAtTheirOwnPrices() {
        stats().getResources().setTrainingPointsExact(2_000_000.0D);
        // Tier 2 before tier 1 is refused: the tier stays 0 and none of the 2,000,000 TP is spent.
        purchase(2);
        assertEquals(0, data().customFormTier);
        assertEquals(2_000_000.0D, stats().getResources().getTrainingPointsExact());
        purchase(1);
        purchase(2);
        assertEquals(2, data().customFormTier);
        // 2,000,000 − 500,000 for tier 1 − tier 2's price leaves 500,000, so tier 2 costs
        // 1,000,000. The form skill stays at level 1 through both buys.
        assertEquals(500_000.0D, stats().getResources().getTrainingPointsExact());
        assertEquals(1, stats().getSkills().getSkill(CustomFormService.GROUP).getLevel());
    }

    @Test
    void aShortPurseOrAFarDesignerChangesNothing() {
        // One TP short of the 500,000 price.
        stats().getResources().setTrainingPointsExact(499_999.0D);
        List<String> shown = purchase(1);
        assertTrue(shown.contains("message.noeabosses.form_creator.tp_short"), shown.toString());
        assertEquals(0, data().customFormTier);
        assertEquals(499_999.0D, stats().getResources().getTrainingPointsExact());
        stats().getResources().setTrainingPointsExact(600_000.0D);
        // Moves the designer 20 blocks away. With enough TP now, the refusal can only come from
        // the distance.
        designer.m_6034_(player().m_20185_() + 20.0D, player().m_20186_(), player().m_20189_());
        assertTrue(purchase(1).contains("message.noeabosses.form_creator.missing"));
        assertEquals(0, data().customFormTier);
        assertFalse(stats().getSkills().hasSkill(CustomFormService.GROUP));
    }

    @Test
    void aDesignIsSavedOnlyForAnOwnedTierWithANameAndExactlySixPoints() {
        // Starting design for tier 1, taken from the stored data, so only name and stats differ
        // between the saves below.
        CustomFormDesign owned = CustomFormDesign.from(data(), 1);
        // Saving before tier 1 is owned is refused as locked.
        assertTrue(save(design(owned, "Azure Fury", 3, 1, 2)).contains("message.noeabosses.form_creator.locked"));
        stats().getResources().setTrainingPointsExact(500_000.0D);
        purchase(1);
        // 3 + 3 + 3 = 9 points, not six, so it is invalid. The blank name below fails the same
        // way, and 3 + 1 + 2 = 6 with a real name is saved.
        assertTrue(save(design(owned, "Azure Fury", 3, 3, 3)).contains("message.noeabosses.form_creator.invalid"));
        assertTrue(save(design(owned, "  ", 3, 1, 2)).contains("message.noeabosses.form_creator.invalid"));
        assertTrue(save(design(owned, "Azure Fury", 3, 1, 2)).contains("message.noeabosses.form_creator.saved Azure Fury"));
        assertEquals("Azure Fury", data().customFormName);
        assertEquals(3, data().customFormPower);
        assertEquals(1, data().customFormGuard);
    }

    @Test
    void theDesignedFormIsTakenFromTheFormWheelByTheInstantTransform() {
        stats().getResources().setTrainingPointsExact(500_000.0D);
        purchase(1);
        // 2 + 2 + 2 = 6 points, a valid design.
        save(design(CustomFormDesign.from(data(), 1), "Crimson Nova", 2, 2, 2));
        ScreenInput.close();
        ScreenInput.press(KeyBinds.FORM_RADIAL);
        // The created form is reached through the more-forms page of the form wheel and then taken
        // by the actions wheel's instant transform.
        ScreenInput.click("dmz.radial.moreforms");
        ScreenInput.click("dmz.form.createdforms.createdform");
        ScreenInput.press(KeyBinds.ACTION_RADIAL);
        ScreenInput.click("dmz.radial.actions");
        ScreenInput.click("dmz.radial.action.instant_transform");
        CustomFormDesign active = CustomFormService.activeDesign(stats().getCharacter(), data());
        // A null active design gives null here, so the assert fails with a clear message instead
        // of throwing.
        assertEquals("Crimson Nova", active == null ? null : active.name());
    }

    private List<String> save(CustomFormDesign design) {
        FormCreatorNetwork.save(designer.m_19879_(), 1, design);
        return GameSession.play("");
    }

    /**
     * Copies every look field of base unchanged and replaces only the name and the power, guard
     * and speed points.
     */
    private static CustomFormDesign design(CustomFormDesign base, String name, int power, int guard, int speed) {
        return new CustomFormDesign(name, base.hairStyle(), base.auraStyle(), base.lightning(), base.auraEnabled(),
                base.particlesEnabled(), base.hairColor(), base.bodyColor(), base.bodyColor2(), base.bodyColor3(),
                base.eyeColor(), base.eyeColor2(), base.auraColor(), base.auraColor2(), power, guard, speed, base.appearance());
    }

    @Test
    void anActiveFormGuardsAgainstPartOfTheDamage() {
        stats().getResources().setTrainingPointsExact(500_000.0D);
        purchase(1);
        float base = damageTaken();
        stats().getCharacter().setActiveForm(CustomFormService.GROUP, CustomFormService.FORM);
        float inForm = damageTaken();
        assertTrue(base > 0.0F);
        // Damage in form is base / (1 + 0.15 × guard), within 1% of base. For example, guard 2
        // turns 4.0 into about 3.08.
        assertEquals(base / (1.0F + 0.15F * data().customFormGuard), inForm, base * 0.01F);
    }

    /** Heals the player, lets a line pass, then hurts them and gives the health lost. */
    private float damageTaken() {
        // Plenty of energy, so the active form is not ended for lack of it during the step. Then
        // the player is healed to full.
        stats().getResources().setCurrentEnergy(100_000.0F);
        player().m_21153_(player().m_21233_());
        // Lets a session line pass before reading health, so the heal and form effects are in
        // place.
        GameSession.play("");
        float before = player().m_21223_();
        // Hurts the player by 4.0 through a damage source from the player's level. The return
        // value is the health actually lost.
        player().m_6469_(player().m_284548_().m_269111_().m_269264_(), 4.0F);
        return before - player().m_21223_();
    }

    @Test
    void anActiveFormCostsEnergyAndGivesSpeedUntilTheEnergyRunsOut() {
        stats().getResources().setTrainingPointsExact(500_000.0D);
        purchase(1);
        stats().getCharacter().setActiveForm(CustomFormService.GROUP, CustomFormService.FORM);
        // Energy is set high and one line is played. Upkeep must lower it and the speed modifier
        // with the fixed UUID below must be present.
        stats().getResources().setCurrentEnergy(100_000.0F);
        GameSession.play("");
        assertTrue(stats().getResources().getCurrentEnergy() < 100_000.0F);
        assertTrue(player().m_21051_(Attributes.f_22279_).m_22111_(java.util.UUID.fromString("41fe6ef0-5d3b-4bdc-a9bf-fdcfa452c5ec")) != null);
        // At zero energy the next line ends the form.
        stats().getResources().setCurrentEnergy(0.0F);
        GameSession.play("");
        assertFalse(stats().getCharacter().hasActiveForm());
    }
}
