/*
 * Exercises the /noeaspace commands and the space systems behind them. Tests play commands through
 * GameSession and check the replies, the player's dimension and the entities in the levels. Each
 * test starts with screens settled and the player's spot saved. Afterwards, m_146870_ is called on
 * every Super Shenron the player owns in any level, the player is put back and screens are settled
 * again. The station test builds from a direct schedule call and one played line.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dramenix.noeabosses.entity.SuperShenronEntity;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /noeaspace: travel, return, summon_shenron, spawn_planet and spawn_moon; a ki blast at a test moon; an abandoned station built in space. */
class DeepSpaceCommandsTest {
    private ServerPlayer player;
    private GameSession.Spot home;

    @BeforeEach
    void remember() {
        Screens.settle();
        player = GameSession.get().player();
        home = GameSession.Spot.ofPlayer();
    }

    @AfterEach
    void goHome() {
        for (ServerLevel level : GameSession.get().server().m_129785_()) {
            for (Entity entity : owned(level)) entity.m_146870_();
        }
        home.put();
        Screens.settle();
    }

    @Test
    void travelTakesThePlayerToDeepSpaceAndReturnAwayFromAPlanetDoesTheSame() {
        // Both routes give the same reply: travel from the start spot, and return once home.put()
        // has put the player back away from any planet.
        assertEquals(List.of("Travelled to Deep Space. Procedural objects populate every four seconds."), GameSession.toDeepSpace());
        assertEquals(DeepSpaceTravel.SPACE, player.m_9236_().m_46472_());
        home.put();
        assertEquals(List.of("Travelled to Deep Space. Procedural objects populate every four seconds."), GameSession.play("/noeaspace return"));
        assertEquals(DeepSpaceTravel.SPACE, player.m_9236_().m_46472_());
    }

    @Test
    void returnFromNamekCrossesTheAtmosphereIntoSpace() {
        // The player is placed on Namek at height 100, and the NoeaDeepSpaceEntryCooldown tag is
        // removed from its persistent data first. Return then starts an atmosphere crossing. Up to
        // five lines are played until the crossing ends, after which the player must be in space.
        player.m_8999_(GameSession.get().server().m_129880_(DeepSpaceTravel.NAMEK), 0.5, 100.0, 0.5, 0.0F, 0.0F);
        player.getPersistentData().m_128473_("NoeaDeepSpaceEntryCooldown");
        GameSession.play("/noeaspace return");
        assertTrue(AtmosphereTravelService.active(player));
        for (int line = 0; line < 5 && AtmosphereTravelService.active(player); line++) GameSession.play("...");
        assertEquals(DeepSpaceTravel.SPACE, player.m_9236_().m_46472_());
    }

    @Test
    void superShenronIsSummonedOnlyInSpaceAndOncePerPlayer() {
        // Called outside space, summon must create no dragon. In space the reply holds the
        // manifest message key and a wish screen line, and a second call is refused with the count
        // staying at 1.
        GameSession.play("/noeaspace summon_shenron");
        assertEquals(0, shenrons().size());
        GameSession.toDeepSpace();
        List<String> shown = GameSession.play("/noeaspace summon_shenron");
        assertTrue(shown.contains("message.noeabosses.super_shenron.manifest"), shown.toString());
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] SuperShenronWishScreen")), shown.toString());
        assertEquals(1, shenrons().size());
        assertEquals(List.of("Your Super Shenron is already summoned. Finish that wish first."), GameSession.play("/noeaspace summon_shenron"));
        assertEquals(1, shenrons().size());
    }

    @Test
    void aSuperShenronOnCooldownIsNotSummoned() {
        GameSession.toDeepSpace();
        // With a cooldown running, the reply must start with the dragon's display name and the
        // wait text. The cooldown is cleared in finally so later summon tests can still summon.
        WishCooldowns.begin(player, WishCooldowns.Dragon.SUPER_SHENRON);
        try {
            List<String> shown = GameSession.play("/noeaspace summon_shenron");
            assertTrue(shown.get(0).startsWith(WishCooldowns.Dragon.SUPER_SHENRON.displayName() + " will grant you another wish in "), shown.toString());
            assertEquals(0, shenrons().size());
        } finally {
            WishCooldowns.clear(player, WishCooldowns.Dragon.SUPER_SHENRON);
        }
    }

    @Test
    void testPlanetsAndMoonsAreSpawnedWithTheirTierAndPalette() {
        // A tier 2, palette 3 planet reports integrity 10.0B and a tier 1, palette 0 moon reports
        // 80.0M. The level scan then needs one live body of each kind with those fields.
        assertEquals(List.of("Spawned Tier 2 test planet (palette 3, integrity 10.0B)."), GameSession.play("/noeaspace spawn_planet 2 3"));
        assertEquals(List.of("Spawned Tier 1 test moon (palette 0, integrity 80.0M)."), GameSession.play("/noeaspace spawn_moon 1 0"));
        List<DeepSpacePlanetEntity> bodies = new ArrayList<>();
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof DeepSpacePlanetEntity body && body.m_6084_()) bodies.add(body);
        }
        assertTrue(bodies.stream().anyMatch(body -> !body.isMoon() && body.getTier() == 2 && body.getPalette() == 3), bodies.toString());
        assertTrue(bodies.stream().anyMatch(body -> body.isMoon() && body.getTier() == 1 && body.getPalette() == 0), bodies.toString());
        bodies.forEach(Entity::m_146870_);
    }

    @Test
    void aKiBlastFiredAtALowIntegrityTestMoonDestroysIt() {
        StatsData stats = BodySwapService.stats(player);
        CompoundTag before = stats.save();
        try {
            // Strength is raised to 5000, and view angles and motion are zeroed, before the moon
            // spawns. If the scan finds more than one moon, the last one found is checked.
            stats.getStats().setStrength(5_000);
            GameSession.toDeepSpace();
            player.m_146922_(0.0F);
            player.m_146926_(0.0F);
            player.m_20256_(Vec3.f_82478_);
            GameSession.play("/noeaspace spawn_moon 1 0");
            DeepSpacePlanetEntity moon = null;
            for (Entity entity : player.m_284548_().m_8583_()) {
                if (entity instanceof DeepSpacePlanetEntity body && body.isMoon()) moon = body;
            }
            ScreenInput.press(KeyBinds.KI_BLAST);
            GameSession.play("...");
            // After one line the moon must be detonating or already flagged by m_213877_, so
            // either stage of the destruction passes.
            assertTrue(moon.isDetonating() || moon.m_213877_());
            moon.m_146870_();
        } finally {
            stats.load(before);
        }
    }

    @Test
    void anAbandonedStationIsBuiltInSpaceFromItsSchematic() {
        GameSession.toDeepSpace();
        ServerLevel space = player.m_284548_();
        // Schedules a station at 2000, 2000, with 4242 passed for both long arguments. After one
        // line the block at 1993 58 1993 must match. Then m_7731_ sets every position of the 15 by
        // 15 layer from 1993 to 2007 at y 58.
        DeepSpaceStationBuilder.schedule(space, 4_242L, 2000.0D, 2000.0D, false, false, 4_242L);
        GameSession.play("");
        BlockPos corner = new BlockPos(1993, 58, 1993);
        assertEquals(Blocks.f_50075_, space.m_8055_(corner).m_60734_());
        for (BlockPos pos : BlockPos.m_121976_(1993, 58, 1993, 2007, 58, 2007)) space.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
    }

    /**
     * Lists the Super Shenrons in one level whose owner is the player's UUID, whether live or not.
     */
    private List<Entity> owned(ServerLevel level) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (entity instanceof SuperShenronEntity shenron && shenron.isOwner(player.m_20148_())) found.add(entity);
        }
        return found;
    }

    /**
     * The same owner scan over every level, keeping only the dragons for which m_6084_ holds.
     */
    private List<Entity> shenrons() {
        List<Entity> found = new ArrayList<>();
        for (ServerLevel level : GameSession.get().server().m_129785_()) {
            for (Entity entity : owned(level)) if (entity.m_6084_()) found.add(entity);
        }
        return found;
    }
}
