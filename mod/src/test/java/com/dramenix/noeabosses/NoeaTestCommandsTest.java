package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.NoeaBossEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

class NoeaTestCommandsTest {
    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    private static StatsData stats() {
        return StatsProvider.get(StatsCapability.INSTANCE, player()).orElse(null);
    }

    private static List<Entity> entities() {
        List<Entity> entities = new ArrayList<>();
        player().m_284548_().m_8583_().forEach(entities::add);
        return entities;
    }

    @Test
    void refillRestoresHealthFoodAndKi() {
        player().m_21153_(1.0F);
        player().m_36324_().m_38705_(3);
        stats().getResources().setCurrentEnergy(0);
        List<String> shown = GameSession.play("/noea test refill");
        assertEquals(List.of("Health, food, ki, stamina and poise refilled."), shown);
        assertEquals(player().m_21233_(), player().m_21223_());
        assertTrue(player().m_36324_().m_38702_() >= 19);
        assertTrue(stats().getResources().getCurrentEnergy() > 0);
    }

    @Test
    void clearCooldownsClearsTheSenzuCooldown() {
        V090Data data = V090Data.getOrMigrate(player());
        data.senzuCooldownEnd = Long.MAX_VALUE;
        V090Data.save(player(), data);
        GameSession.play("/noea test clear_cooldowns");
        assertEquals(0L, V090Data.getOrMigrate(player()).senzuCooldownEnd);
    }

    @Test
    void unlockCombatGrantsFlowStateAndSuperDash() {
        GameSession.play("/noea test unlock_combat");
        assertEquals(1, stats().getSkills().getSkillLevel("flowstate"));
        assertEquals(2, stats().getSkills().getSkillLevel("superdash"));
    }

    @Test
    void flowOverridesShowInTheStatusAndAutoRemovesThem() {
        GameSession.play("/noea test flow_tier 2");
        GameSession.play("/noea test flow_power 123456");
        String status = GameSession.play("/noea test status").get(0);
        assertTrue(status.startsWith("Tester: BP=123456,") && status.contains("formTier=2, effectiveTier=2"), status);
        GameSession.play("/noea test flow_tier auto");
        GameSession.play("/noea test flow_power auto");
        assertFalse(player().getPersistentData().m_128441_("NoeaFlowClashTier"));
        assertFalse(player().getPersistentData().m_128441_("NoeaFlowClashPowerOverride"));
    }

    @Test
    void lightningAndLaunchReportWhatTheyDid() {
        assertEquals(List.of("3 visual-only lightning bolt(s) summoned."), GameSession.play("/noea test lightning 3"));
        assertEquals(List.of("Wheee! Launch strength 2.0."), GameSession.play("/noea test launch 2"));
    }

    @Test
    void dragonBallRespawnClearsAWishCooldown() {
        WishCooldowns.begin(player(), WishCooldowns.Dragon.SHENRON);
        assertTrue(WishCooldowns.remaining(player(), WishCooldowns.Dragon.SHENRON) > 0);
        List<String> shown = GameSession.play("/noea test dragonballs respawn shenron");
        assertTrue(shown.contains(WishCooldowns.Dragon.SHENRON.displayName() + " Dragon Balls are ready again."), shown.toString());
        assertEquals(0L, WishCooldowns.remaining(player(), WishCooldowns.Dragon.SHENRON));
    }

    @Test
    void dragonBallCooldownsCanBeSwitchedOffAndOn() {
        DeepSpaceSavedData data = DeepSpaceSavedData.get(player().m_284548_());
        WishCooldowns.begin(player(), WishCooldowns.Dragon.PORUNGA);
        GameSession.play("/noea test dragonballs cooldowns off");
        assertTrue(data.areDragonBallCooldownsDisabled());
        assertEquals(0L, WishCooldowns.remaining(player(), WishCooldowns.Dragon.PORUNGA));
        assertEquals("Dragon Ball cooldowns: disabled (all Dragon Balls immediately reusable).",
                GameSession.play("/noea test dragonballs").get(0));
        GameSession.play("/noea test dragonballs cooldowns on");
        assertFalse(data.areDragonBallCooldownsDisabled());
    }

    @Test
    void fiveWayTestFusionStartsAndForceSplitEndsIt() {
        GameSession.play("/noea test fusion cooldown_reset");
        GameSession.play("/noea test fusion 5way");
        assertTrue(GameSession.play("/noea test fusion status").get(0).startsWith("Tester Fusion: five_way/"));
        assertEquals(List.of("Fusion timer set to 5 second(s)."), GameSession.play("/noea test fusion timed_split 5"));
        GameSession.play("/noea test fusion force_split");
        assertTrue(GameSession.play("/noea test fusion status").get(0).contains("result=operator force split"));
        for (int wait = 0; wait < 5; wait++) GameSession.play("/noea test fusion status");
        GameSession.play("/noea test fusion cooldown_reset");
        assertEquals(List.of("Tester Fusion: inactive"), GameSession.play("/noea test fusion status"));
    }

    @Test
    void fusionChecksRefuseBadInput() {
        assertEquals(List.of("Timed split unavailable: no temporary active Fusion."), GameSession.play("/noea test fusion timed_split 5"));
        assertEquals(List.of("Fusion validation failed: the partner cannot be the initiating player."),
                GameSession.play("/noea test fusion validate dance Tester Tester"));
        assertEquals(List.of("Unknown server fighter id: nobody"), GameSession.play("/noea test fusion recipe fighter nobody"));
        assertTrue(GameSession.play("/noea test fusion recipe whis").get(0).startsWith("Fusion recipe noeabosses:master/whis: master=whis,"));
    }

    @Test
    void takeoverNeedsAGeneratedPlanet() {
        assertEquals(List.of("Land on a generated Deep Space planet before using takeover QA."), GameSession.play("/noea test takeover"));
        assertEquals(List.of("Land on a generated Deep Space planet before resetting its takeover."), GameSession.play("/noea test takeover reset"));
    }

    @Test
    void unlockGrantsGodFormsBeastAndBeerusPlanet() {
        CompoundTag before = stats().save();
        CompoundTag v095 = player().getPersistentData().m_128469_(V095PlayerData.ROOT).m_6426_();
        try {
            GameSession.play("/noea test unlock god_forms Tester");
            assertEquals(3, stats().getSkills().getSkillLevel("godforms"));
            GameSession.play("/noea test unlock beast");
            assertEquals(1, stats().getSkills().getSkillLevel("beastforms"));
            GameSession.play("/noea test unlock beerus_planet");
            assertTrue(player().m_19880_().contains("noeabosses.beerus_planet_unlocked"));
        } finally {
            stats().load(before);
            player().getPersistentData().m_128365_(V095PlayerData.ROOT, v095);
            player().m_20137_(DivineVisitorEvents.BEERUS_PLANET_UNLOCK_TAG);
        }
    }

    @Test
    void spawnPutsANoeaBossBesideThePlayer() {
        long before = entities().stream().filter(NoeaBossEntity.class::isInstance).count();
        assertEquals(List.of("Cell-Class Noea spawned three blocks ahead."), GameSession.play("/noea test spawn cell"));
        List<Entity> bosses = entities().stream().filter(NoeaBossEntity.class::isInstance).toList();
        assertEquals(before + 1, bosses.size());
        bosses.forEach(Entity::m_146870_);
    }

    @Test
    void divineVisitorsArriveBesideThePlayer() {
        List<Entity> before = entities();
        List<String> shown = GameSession.play("/noea test spawn divine_visitors");
        assertTrue(shown.get(0).startsWith("Beerus and Whis appeared at "), shown.toString());
        List<Entity> visitors = entities().stream().filter(entity -> !before.contains(entity)).toList();
        assertEquals(2, visitors.size(), visitors.toString());
        visitors.forEach(Entity::m_146870_);
    }

    @Test
    void fusionPresentationRunsOneSceneAtATimeWithoutFusing() {
        assertEquals(List.of("Presentation-only Fusion Dance test started with staged Future Trunks. No gear, cooldown, or Fusion state will change."),
                GameSession.play("/noea test fusion dance"));
        assertEquals(List.of("Fusion presentation test is already running or its Future Trunks snapshot is unavailable."),
                GameSession.play("/noea test fusion potara"));
        assertEquals(List.of("Tester Fusion: inactive"), GameSession.play("/noea test fusion status"));
    }

    @Test
    void unspawnCancelsAPendingTournamentSurvey() {
        GameSession.play("/noea test spawn world_tournament");
        assertEquals(List.of("Pending World Tournament placement canceled. You can choose another site."),
                GameSession.play("/noea test unspawn world_tournament"));
    }

    @Test
    void dataSetsMasterWinsAndTheEvilEye() {
        GameSession.play("/noea test data master_wins Tester whis 3");
        assertEquals(3, V090Data.getOrMigrate(player()).masterWins().get("whis"));
        assertEquals(List.of(), GameSession.play("/noea test data master_wins Tester nobody 3"));
        GameSession.play("/noea test data evil_eye_power Tester 400");
        GameSession.play("/noea test data evil_eye_form Tester 2");
        V090Data data = V090Data.getOrMigrate(player());
        assertEquals(2, data.demonEvilEyeForm);
        assertEquals(0, data.demonEvilEyePower);
        GameSession.play("/noea test data evil_eye_power Tester 400");
        assertTrue(GameSession.play("/noea test data inspect").get(0).contains("whis=3"));
        assertTrue(GameSession.play("/noea test data inspect Tester").get(0).contains("eyePower=400/1000 (form 2,"));
        GameSession.play("/noea test data evil_eye_form Tester 0");
    }
}
