package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** The super dash key (R, tapped twice): a dash at the foe in aim, which its counter dash turns into a fly clash. */
class SuperDashTest {
    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    /**
     * In combat flight a double tap of the super dash key at a Saibaman, which counters by its roll, ends in a fly clash:
     * the two are held face to face, 1.64 apart, until they are thrown apart.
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
                clashed = FlyClashService.isCommitted(saibaman) && Math.abs(saibaman.m_20270_(player()) - 1.64D) < 0.01D;
            }
            assertTrue(clashed);
        } finally {
            GameSession.get().paced(false);
            // The clash or dash runs out before the Saibaman goes, so neither fighter is left held.
            for (int line = 0; line < 5 && (FlyClashService.isCommitted(player()) || FlyClashService.isCommitted(saibaman)); line++) GameSession.play("");
            saibaman.m_146870_();
            player().m_21153_(health);
            stats.load(before);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player()), player());
            home.put();
            GameSession.play("");
        }
    }
}
