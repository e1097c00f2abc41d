package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.FormCreatorScreen;
import com.dramenix.noeabosses.entity.FormDesignerEntity;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The Capsule Corp form designer's Form Forge screen and its unlock request. */
class FormForgeScreenTest {
    private ServerPlayer player;
    private StatsData stats;
    private FormDesignerEntity designer;
    private boolean created;
    private double points;

    @BeforeEach
    void standByTheDesigner() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        created = stats.getStatus().isHasCreatedCharacter();
        points = stats.getResources().getTrainingPointsExact();
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getResources().setTrainingPointsExact(600_000);
        designer = NoeaEntities.FORM_DESIGNER.get().m_20615_(player.m_284548_());
        designer.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(designer);
        ScreenInput.close();
    }

    @AfterEach
    void restore() {
        V090Data data = V090Data.getOrMigrate(player);
        data.customFormTier = 0;
        data.customFormCreated = false;
        V090Data.save(player, data);
        CustomFormService.reconcileUnlockedSkill(stats, data);
        stats.getStatus().setHasCreatedCharacter(created);
        stats.getResources().setTrainingPointsExact(points);
        designer.m_146870_();
        ScreenInput.close();
    }

    @Test
    void theDesignerOpensTheForgeAndTheUnlockSpendsThePoints() {
        List<String> shown = ScreenInput.interact(designer);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] FormCreatorScreen: Capsule Corp Form Forge")), shown.toString());
        ScreenInput.click("UNLOCK FORM I  •  500,000 TP");
        assertEquals(1, V090Data.getOrMigrate(player).customFormTier);
        assertEquals(100_000, stats.getResources().getTrainingPointsExact());
        assertInstanceOf(FormCreatorScreen.class, ScreenInput.screen());
    }
}
