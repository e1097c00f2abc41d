package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.TrainingDummyEntity;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The super dash key (R, tapped twice): a dash at the foe in aim, which its counter dash turns into a fly clash. */
class SuperDashTest {
    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    /**
     * Flying, a double tap of the super dash key at a training dummy 9 blocks off carries the player to it: in combat flight the
     * pursuit arrives beside the dummy, in native flight the dash strikes it (and flies on, as the mod leaves a struck dash's motion).
     */
    @Test
    void aSuperDashCarriesAFlyingPlayerToADummyInCombatAndInNativeFlight() throws IOException {
        StatsData stats = BodySwapService.stats(player());
        CompoundTag before = stats.save();
        boolean combat = ExperimentalFeatures.combat(player());
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        stats.getStatus().setHasCreatedCharacter(true);
        GameSession.play("/noea experimental combat on");
        GameSession.play("/noea test unlock_combat");
        CombatPracticeTest.flyInCombatFlight(stats);
        GameSession.play("/noea dummy spawn stationary");
        TrainingDummyEntity dummy = player().m_284548_().m_6443_(TrainingDummyEntity.class, player().m_20191_().m_82400_(16.0D), each -> true).get(0);
        try {
            GameSession.play("/noea combatpractice on");
            dash();
            String ledger = GameSession.play("/noea combatpractice off").get(0).substring("Combat ledger exported: ".length());
            List<String> rows = Files.readAllLines(Path.of(ledger));
            Files.delete(Path.of(ledger));
            assertTrue(rows.stream().anyMatch(row -> row.contains("\tsuper-dash-arrive\t")), rows.toString());
            assertTrue(player().m_20270_(dummy) < 3.0F, player().m_20182_().toString());
            stats.getStatus().setFlightMode(0);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player()), player());
            dash();
            assertTrue(dummy.m_21188_() == player() && player().m_20189_() > dummy.m_20189_(), player().m_20182_().toString());
        } finally {
            GameSession.get().paced(false);
            dummy.removeByCommand();
            player().m_20256_(Vec3.f_82478_);
            stats.load(before);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player()), player());
            home.put();
            GameSession.play("/noea experimental combat " + (combat ? "on" : "off"));
        }
    }

    /** The player, flying 9 blocks from the dummy and looking at it, double taps the super dash key. */
    private static void dash() {
        GameSession.play("/noea test clear_cooldowns");
        GameSession.play("/noea test refill");
        GameSession.play("/tp @e[type=noeabosses:training_dummy] 0.5 70 9.5");
        GameSession.play("/tp @s 0.5 70 0.5 0 0");
        GameSession.play("!look noeabosses:training_dummy");
        GameSession.get().paced(true);
        GameSession.play("!key R R");
        GameSession.get().paced(false);
    }

    /**
     * In combat flight a double tap of the super dash key at a Saibaman, which counters by its roll, ends in a fly clash:
     * the two are held face to face, 1.64 apart, until they are thrown apart, each away from where it was held.
     */
    @Test
    void aSuperDashAtACounteringSaibamanInCombatFlightEndsInAFlyClash() {
        StatsData stats = BodySwapService.stats(player());
        CompoundTag before = stats.save();
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        GameSession.play("/noea test unlock_combat");
        CombatPracticeTest.flyInCombatFlight(stats);
        float health = player().m_21223_();
        GameSession.play("/kill @e[type=dragonminez:saga_saibaman]");
        GameSession.play("/summon dragonminez:saga_saibaman 0.5 64 15.5");
        LivingEntity saibaman = player().m_284548_().m_6443_(LivingEntity.class, player().m_20191_().m_82400_(128.0D),
                each -> each.m_6095_() == MainEntities.SAGA_SAIBAMAN.get() && each.m_6084_()).get(0);
        try {
            boolean clashed = false;
            for (int dash = 0; dash < 16 && !clashed; dash++) {
                GameSession.play("/noea test clear_cooldowns");
                GameSession.play("/tp @e[type=dragonminez:saga_saibaman] 0.5 64 15.5");
                GameSession.play("/tp @s 0.5 68 0.5 0 0");
                GameSession.play("!look dragonminez:saga_saibaman");
                GameSession.get().paced(true);
                GameSession.play("!key R R");
                GameSession.get().paced(false);
                clashed = Math.abs(saibaman.m_20270_(player()) - 1.64D) < 0.01D;
            }
            assertTrue(clashed);
            Vec3 held = player().m_20182_();
            Vec3 saibamanHeld = saibaman.m_20182_();
            GameSession.play("");
            assertTrue(player().m_20182_().m_82554_(held) > 5.0D && saibaman.m_20182_().m_82554_(saibamanHeld) > 5.0D
                    && saibaman.m_20270_(player()) > 10.0F, player().m_20182_() + " " + saibaman.m_20182_());
        } finally {
            GameSession.get().paced(false);
            // The clash or dash runs out before the Saibaman goes, so neither fighter is left held.
            for (int line = 0; line < 5 && (FlyClashService.isCommitted(player()) || FlyClashService.isCommitted(saibaman)); line++) GameSession.play("");
            saibaman.m_146870_();
            player().m_20256_(Vec3.f_82478_);
            player().m_21153_(health);
            stats.load(before);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player()), player());
            home.put();
            GameSession.play("");
        }
    }
}
