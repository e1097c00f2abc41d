/*
 * Spawns hazard entities near the player in its current level and drives them by direct calls or
 * played lines. Each test then checks drops, energy, saved data or the entities' state. Every
 * entity a test creates or picks up is added to the spawned list. After each test, m_146870_ is
 * called on each entity in that list. The player's motion and spot are also reset, both black-hole
 * tags removed and resources refilled. The start position taken before each test is the point
 * every spawn is placed from.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.AlienInhabitantEntity;
import com.dramenix.noeabosses.entity.DeepSpaceAsteroidEntity;
import com.dramenix.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.dramenix.noeabosses.entity.VoidPredatorEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

/** Asteroids the player breaks for ore, black holes that pull and drain whoever comes near, and aliens that fly up to fight a player above them. */
class DeepSpaceHazardsTest {
    private final List<Entity> spawned = new ArrayList<>();
    private ServerPlayer player;
    private ServerLevel level;
    private Vec3 start;
    private GameSession.Spot home;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        level = player.m_284548_();
        start = player.m_20182_();
        home = GameSession.Spot.ofPlayer();
    }

    @AfterEach
    void restore() {
        spawned.forEach(Entity::m_146870_);
        player.m_20256_(Vec3.f_82478_);
        home.put();
        player.getPersistentData().m_128473_(DeepSpaceBlackHoleEntity.EXPOSURE_TAG);
        player.getPersistentData().m_128473_(DeepSpaceBlackHoleEntity.LAST_EXPOSURE_TAG);
        GameSession.play("/noea test refill");
    }

    @Test
    void aStruckAsteroidBreaksIntoItsOreAndStaysDestroyed() {
        // System.nanoTime gives an id that an earlier run is unlikely to have marked destroyed,
        // since the destroyed check reads the saved data by id.
        long id = System.nanoTime();
        DeepSpaceAsteroidEntity asteroid = DeepSpaceEntities.ASTEROID.get().m_20615_(level);
        asteroid.configure(id, 3, 600, 1.5F);
        asteroid.m_6034_(start.f_82479_ + 3.0, start.f_82480_ + 1.0, start.f_82481_ + 3.0);
        assertTrue(level.m_7967_(asteroid));

        // One strike by the player must end the asteroid and record its id as destroyed in the
        // level's saved data.
        player.m_5706_(asteroid);
        assertFalse(asteroid.m_6084_());
        assertTrue(DeepSpaceSavedData.get(level).isAsteroidDestroyed(id));
        List<String> drops = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            // Items that m_20280_ puts under 4.0 from the asteroid are collected. Each is recorded
            // as its count plus "diamond" when it matches Items.f_42415_, or "other" when it does
            // not. Sorting lets the list compare as "1 diamond" then "4 other".
            if (entity instanceof ItemEntity item && item.m_20280_(asteroid) < 4.0) {
                spawned.add(item);
                drops.add(item.m_32055_().m_41613_() + " " + (item.m_32055_().m_150930_(Items.f_42415_) ? "diamond" : "other"));
            }
        }
        drops.sort(null);
        assertEquals(List.of("1 diamond", "4 other"), drops);
    }

    @Test
    void aBlackHolePullsANearbyPlayerAndDrainsTheirEnergy() {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Energy is filled to the maximum first, so a drain shows as a value below that.
        stats.getResources().setCurrentEnergy(stats.getMaxEnergy());
        float before = stats.getResources().getCurrentEnergy();
        DeepSpaceBlackHoleEntity hole = DeepSpaceEntities.BLACK_HOLE.get().m_20615_(level);
        // The hole sits 100 blocks along x from the start. After one line, energy must be lower,
        // and the player must either have moved to a larger x or have positive x motion. The
        // exposure tag must not remain.
        hole.m_6027_(start.f_82479_ + 100.0, start.f_82480_ + 1.0, start.f_82481_);
        assertTrue(level.m_7967_(hole));
        spawned.add(hole);

        GameSession.play("/noea help");
        assertTrue(stats.getResources().getCurrentEnergy() < before);
        assertTrue(player.m_20185_() > start.f_82479_ || player.m_20184_().f_82479_ > 0.0, "pulled toward the hole");
        assertFalse(player.getPersistentData().m_128441_(DeepSpaceBlackHoleEntity.EXPOSURE_TAG));
    }

    @Test
    void anAlienSavedMidAirInAnAerialFightFallsAgainWhenLoaded() {
        player.m_150110_().f_35935_ = true;
        // The player gets flight and is moved 12 blocks above the start, with the alien beside the
        // start and aimed at the player. After one line the alien must report m_20068_.
        player.m_6021_(start.f_82479_, start.f_82480_ + 12.0, start.f_82481_);
        AlienInhabitantEntity alien = DeepSpaceEntities.ALIEN_INHABITANT.get().m_20615_(level);
        alien.m_6034_(start.f_82479_ + 3.0, start.f_82480_, start.f_82481_);
        assertTrue(level.m_7967_(alien));
        spawned.add(alien);
        alien.m_6710_(player);
        GameSession.play("/noea help");
        assertTrue(alien.m_20068_());

        // Saved and added back as the level's storage does when its chunk unloads and loads again.
        CompoundTag saved = new CompoundTag();
        // The alien is written to a tag and the original is passed to m_146870_. A fresh alien
        // read from that tag is then added as a loaded entity, and the loaded one must not report
        // m_20068_.
        assertTrue(alien.m_20223_(saved));
        alien.m_146870_();
        AlienInhabitantEntity loaded = DeepSpaceEntities.ALIEN_INHABITANT.get().m_20615_(level);
        loaded.m_20258_(saved);
        assertTrue(level.addLoadedEntity(loaded));
        spawned.add(loaded);
        assertFalse(loaded.m_20068_());
    }

    @Test
    void lingeringInDeadSpaceCallsAHunterThatFadesOnceThePlayerLeaves() {
        GameSession.toDeepSpace();
        ServerLevel space = player.m_284548_();
        assertEquals(DeepSpaceTravel.SPACE, space.m_46472_());
        double x = player.m_20185_(), z = player.m_20189_();
        List<String> shown = new ArrayList<>();
        VoidPredatorEntity hunter = null;
        // The player is moved back to height 450 before each line, for up to 60 lines, until a
        // VoidPredator whose prey is the player's UUID appears. Every reply is kept so the warning
        // line can be found among them.
        for (int line = 0; line < 60 && hunter == null; line++) {
            player.m_6021_(x, 450.0, z);
            shown.addAll(GameSession.play("..."));
            for (Entity entity : space.m_8583_()) {
                if (entity instanceof VoidPredatorEntity found && player.m_20148_().equals(found.prey())) hunter = found;
            }
        }
        assertTrue(shown.contains("A distant pulse answers your movement. Leave the dead zone."), shown.toString());
        assertTrue(hunter != null && hunter.m_6084_());
        spawned.add(hunter);

        // Once the player drops to height 200, three lines must be enough for the hunter to be
        // flagged by m_213877_.
        player.m_6021_(x, 200.0, z);
        for (int line = 0; line < 3; line++) GameSession.play("...");
        assertTrue(hunter.m_213877_());
    }
}
