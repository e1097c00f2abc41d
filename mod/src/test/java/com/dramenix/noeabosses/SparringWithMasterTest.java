/*
 * Starts spars with a Goku master spawned beside the player by calling SparringNetwork.start as
 * the sparring screen's packet would, then advances the game with GameSession.play and reads the
 * chat lines it returns. Setup records the player's starting coordinates and spawns the master
 * four blocks off on x. Teardown removes any live ENEMY_TAG mob and the master and passes the
 * recorded coordinates to m_6021_. The tests cover a win, a surrender, an opponent that leaves,
 * refused requests, a second spar, and a melee win against Master Roshi at saga power.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A spar with a master on a temporary sky platform, started from the sparring screen's packet. */
class SparringWithMasterTest {
    private MastersEntity goku;
    /**
     * Starting coordinates read at setup; teardown and the homecoming checks compare against them.
     */
    private double homeX;
    private double homeY;
    private double homeZ;

    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    @BeforeEach
    void meetGoku() {
        ServerPlayer player = player();
        homeX = player.m_20185_();
        homeY = player.m_20186_();
        homeZ = player.m_20189_();
        goku = MainEntities.MASTER_GOKU.get().m_20615_(player.m_284548_());
        // Four blocks off is near enough for a spar; the refusal test moves the master to 30
        // blocks to break the nearness rule.
        goku.m_7678_(homeX + 4.0D, homeY, homeZ, 0.0F, 0.0F);
        player.m_284548_().m_7967_(goku);
    }

    @AfterEach
    void sayGoodbye() {
        // A spar left running by a failed test leaves its ENEMY_TAG mob; it goes first, and one
        // play step runs before the master goes.
        Mob enemy = enemy();
        if (enemy != null) enemy.m_146870_();
        GameSession.play("");
        goku.m_146870_();
        player().m_6021_(homeX, homeY, homeZ);
        player().m_21153_(player().m_21233_());
    }

    /**
     * Requests a spar with master id goku against fighterId, normal power, the World Tournament
     * arena and both flags false, and returns the lines of one play step, which carry the
     * acceptance or refusal.
     */
    private List<String> spar(String fighterId) {
        SparringNetwork.start(goku.m_19879_(), "goku", fighterId, false, TournamentPowerMode.NORMAL,
                TournamentArena.WORLD_TOURNAMENT, false);
        return GameSession.play("");
    }

    /**
     * Returns the first Mob in m_8583_ order that passes m_6084_ and holds ENEMY_TAG, or null when
     * none does.
     */
    private static Mob enemy() {
        for (Entity entity : player().m_284548_().m_8583_()) {
            if (entity instanceof Mob mob && mob.m_6084_() && mob.m_19880_().contains(SparringMatchService.ENEMY_TAG)) {
                return mob;
            }
        }
        return null;
    }

    @Test
    void beatingTheOpponentOnTheSkyPlatformPaysItsRewardAndBringsThePlayerHome() {
        List<String> shown = spar("goku_saiyan");
        assertTrue(shown.contains("Sparring rules: surrender at 5% health. Neither fighter can kill you."), shown.toString());
        Mob enemy = enemy();
        assertNotNull(enemy);
        assertTrue(player().m_20186_() > homeY + 60.0D, "the platform is built high in the sky");
        assertTrue(SparringMatchService.isPlayerBusyForFeature(player().m_20148_()));
        ServerLevel level = player().m_284548_();
        // The fight may already have knocked the player off its feet: the platform is under it.
        assertTrue(level.m_6924_(Heightmap.Types.MOTION_BLOCKING, player().m_146903_(), player().m_146907_()) > homeY + 60.0D, "the platform is under the player");

        // Four play steps let the fight run before the opponent is struck.
        GameSession.play("");
        GameSession.play("");
        GameSession.play("");
        GameSession.play("");
        // A 1.0E9 hit sourced from the player ends the fight in one blow, so the win is credited
        // to the player's team.
        enemy.m_6469_(level.m_269111_().m_269075_(player()), 1.0E9F);
        List<String> after = GameSession.play("");
        // Only the prefix is checked because the reward amount after + is not fixed by this test.
        assertTrue(after.stream().anyMatch(line -> line.startsWith("Your team defeated Saiyan Saga Goku! +")), after.toString());
        assertFalse(SparringMatchService.isPlayerBusyForFeature(player().m_20148_()));
        // The win must bring the player back to the starting height within 0.01.
        assertEquals(homeY, player().m_20186_(), 0.01D);
    }

    @Test
    void aBlowThatWouldKillThePlayerMakesThemSurrenderAndComeHome() {
        spar("goku_saiyan");
        Mob goku = enemy();
        ServerLevel level = player().m_284548_();
        // A 1.0E9 hit from the opponent would be lethal; the spar rules must stop it and keep
        // m_6084_ true.
        player().m_6469_(level.m_269111_().m_269333_(goku), 1.0E9F);
        assertTrue(player().m_6084_());
        // m_21223_ must equal the larger of 1 and 5% of m_21233_: 20 gives max(1, 1.0) = 1.0,
        // while 100 gives 5.0.
        assertEquals(Math.max(1.0F, player().m_21233_() * 0.05F), player().m_21223_(), 0.01F);
        List<String> shown = GameSession.play("");
        assertTrue(shown.contains("Tester was eliminated."), shown.toString());
        assertFalse(SparringMatchService.isPlayerBusyForFeature(player().m_20148_()));
        // The blow's knockback carries the player on after it is brought home.
        assertTrue(player().m_20275_(homeX, homeY, homeZ) < 100.0D, "the player is home at " + player().m_20182_());
        assertFalse(player().m_5833_());
    }

    @Test
    void anOpponentThatLeavesEndsTheSparWithoutAReward() {
        spar("goku_saiyan");
        // Calling m_146870_ on the opponent makes it leave, which must end the spar with no reward
        // line.
        enemy().m_146870_();
        List<String> shown = GameSession.play("");
        assertTrue(shown.contains("Your opponent left the arena."), shown.toString());
        assertFalse(SparringMatchService.isPlayerBusyForFeature(player().m_20148_()));
    }

    @Test
    void aFighterOfAnotherMasterOrAMasterTooFarAwayIsRefused() {
        // vegeta_saiyan belongs to another master, so the goku master refuses it; then the master
        // is moved 30 blocks off and even its own fighter is refused, and neither refusal leaves
        // the player busy.
        assertTrue(spar("vegeta_saiyan").contains("That sparring opponent is not available."));
        goku.m_6034_(homeX + 30.0D, homeY, homeZ);
        assertTrue(spar("goku_saiyan").contains("Stay near the master or announcer while choosing a fight."));
        assertFalse(SparringMatchService.isPlayerBusyForFeature(player().m_20148_()));
    }

    @Test
    void aSecondSparCannotStartWhileOneIsRunning() {
        spar("goku_saiyan");
        // The master is brought beside the player, now up on the platform, so the second request
        // fails on the running match rather than on distance.
        goku.m_6034_(player().m_20185_() + 2.0D, player().m_20186_(), player().m_20189_());
        List<String> shown = spar("goku_saiyan_full");
        assertTrue(shown.contains("A party member must finish their current match first."), shown.toString());
    }

    /** A Saiyan at the Saiyan saga's power beats Master Roshi with its fists: each hit lands at the character's melee damage. */
    @Test
    void aSaiyanAtSagaPowerWinsASparWithMasterRoshiByMelee() {
        StatsData stats = BodySwapService.stats(player());
        // Stats are saved to a tag here and loaded back in finally, undoing the character flag and
        // the dev power item.
        CompoundTag before = stats.save();
        MastersEntity roshi = MainEntities.MASTER_ROSHI.get().m_20615_(player().m_284548_());
        roshi.m_7678_(homeX - 4.0D, homeY, homeZ, 0.0F, 0.0F);
        player().m_284548_().m_7967_(roshi);
        try {
            stats.getStatus().setHasCreatedCharacter(true);
            ScreenInput.close();
            // The dev power item sets Saiyan saga power, and the stats packet then syncs the
            // result to the client.
            HeldItem.use(new ItemStack(DevItems.DEV_POWER_SAIYAN_SAGA.get()));
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player()), player());
            SparringNetwork.start(roshi.m_19879_(), "roshi", "roshi_master", false, TournamentPowerMode.NORMAL,
                    TournamentArena.WORLD_TOURNAMENT, false);
            List<String> shown = new ArrayList<>(GameSession.play(""));
            // Roshi closes in only when he starts an exchange, which may part them again: the player walks up to him and punches once he is within reach.
            for (int line = 0; line < 24 && enemy() != null; line++) {
                // At most 24 rounds, each aiming !look at the opponent's m_20149_ value, then
                // attacking when m_20270_ is under 3 or else holding W.
                GameSession.play("!look " + enemy().m_20149_());
                shown.addAll(GameSession.play(enemy() != null && player().m_20270_(enemy()) < 3.0F ? "!attack" : "!keydown W"));
            }
            // Releases W in case the last round left it held.
            GameSession.play("!keyup W");
            // The exact reward line fixes the Master Roshi win at +250 TP.
            assertTrue(shown.contains("Your team defeated Master Roshi! +250 TP"), shown.toString());
        } finally {
            roshi.m_146870_();
            stats.load(before);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player()), player());
        }
    }
}
