package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.FormDesignerEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Buying, designing and wearing a custom form at the Capsule Corp form designer. */
class FormCreatorPurchaseTest {
    private FormDesignerEntity designer;
    private CompoundTag savedData;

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
        savedData = V090Data.getOrMigrate(player).toTag(true);
        designer = NoeaEntities.FORM_DESIGNER.get().m_20615_(player.m_284548_());
        designer.m_7678_(player.m_20185_() + 3.0D, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        player.m_284548_().m_7967_(designer);
    }

    @AfterEach
    void forgetTheForms() {
        designer.m_146870_();
        stats().getCharacter().clearActiveForm();
        player().getPersistentData().m_128365_(V090Data.ROOT, savedData);
        CustomFormService.reconcileUnlockedSkill(stats(), data());
        stats().getResources().setTrainingPointsExact(0.0D);
        Screens.settle();
    }

    private List<String> purchase(int tier) {
        FormCreatorNetwork.purchase(designer.m_19879_(), tier);
        return GameSession.play("");
    }

    @Test
    void buyingTheFirstTierSpendsItsPriceAndGrantsTheFormSkill() {
        designer.m_6096_(player(), InteractionHand.MAIN_HAND);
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
        purchase(2);
        assertEquals(0, data().customFormTier);
        assertEquals(2_000_000.0D, stats().getResources().getTrainingPointsExact());
        purchase(1);
        purchase(2);
        assertEquals(2, data().customFormTier);
        assertEquals(500_000.0D, stats().getResources().getTrainingPointsExact());
        assertEquals(1, stats().getSkills().getSkill(CustomFormService.GROUP).getLevel());
    }

    @Test
    void aShortPurseOrAFarDesignerChangesNothing() {
        stats().getResources().setTrainingPointsExact(499_999.0D);
        List<String> shown = purchase(1);
        assertTrue(shown.contains("message.noeabosses.form_creator.tp_short"), shown.toString());
        assertEquals(0, data().customFormTier);
        assertEquals(499_999.0D, stats().getResources().getTrainingPointsExact());
        stats().getResources().setTrainingPointsExact(600_000.0D);
        designer.m_6034_(player().m_20185_() + 20.0D, player().m_20186_(), player().m_20189_());
        assertTrue(purchase(1).contains("message.noeabosses.form_creator.missing"));
        assertEquals(0, data().customFormTier);
        assertFalse(stats().getSkills().hasSkill(CustomFormService.GROUP));
    }

    @Test
    void designsAreSavedOnlyForOwnedTiers() {
        CustomFormDesign design = CustomFormDesign.from(data(), 1);
        FormCreatorNetwork.save(designer.m_19879_(), 1, design);
        assertTrue(GameSession.play("").contains("message.noeabosses.form_creator.locked"));
        stats().getResources().setTrainingPointsExact(500_000.0D);
        purchase(1);
        FormCreatorNetwork.save(designer.m_19879_(), 1, design);
        List<String> shown = GameSession.play("");
        assertTrue(shown.contains("message.noeabosses.form_creator.saved " + data().customFormName), shown.toString());
    }

    @Test
    void anActiveFormCostsEnergyAndGivesSpeedUntilTheEnergyRunsOut() {
        stats().getResources().setTrainingPointsExact(500_000.0D);
        purchase(1);
        stats().getCharacter().setActiveForm(CustomFormService.GROUP, CustomFormService.FORM);
        stats().getResources().setCurrentEnergy(100_000.0F);
        GameSession.play("");
        assertTrue(stats().getResources().getCurrentEnergy() < 100_000.0F);
        assertTrue(player().m_21051_(Attributes.f_22279_).m_22111_(java.util.UUID.fromString("41fe6ef0-5d3b-4bdc-a9bf-fdcfa452c5ec")) != null);
        stats().getResources().setCurrentEnergy(0.0F);
        GameSession.play("");
        assertFalse(stats().getCharacter().hasActiveForm());
    }
}
