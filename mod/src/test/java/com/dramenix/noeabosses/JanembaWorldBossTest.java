/*
 * Drives one player through the Janemba world boss from start to end: setup marks the shared
 * session player as a living created character, then the test finds and enters the lair, checks
 * the raid gate, and follows the join, the saved fight state, the stampede and the boss's end.
 * visitTheLair returns the live boss or null. The test keeps that boss in a field so goHome can
 * finish it if an assertion stops the run midway. goHome then puts the player back where setup
 * found them, returns them to survival, leaves any raid and restores the character flag it
 * overwrote.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dragonminez.common.init.MainBlocks;
import com.dragonminez.common.init.entities.sagas.MiniJanembaStampedeEntity;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.world.worldboss.WorldBossLair;
import com.dragonminez.server.world.worldboss.WorldBossManager;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;

/** DragonMineZ's Janemba lair in the Other World, lowered into Hell: its open arena built and given its boss while a player is near; a hit joins its fight, which the boss's save carries and a stampede of mini Janembas charges while it lasts; a player in a Noea raid is kept out. */
class JanembaWorldBossTest {
    private ServerPlayer player;
    private StatsData stats;
    /**
     * The character flag as setup found it, written back in goHome so later tests see the session
     * player unchanged.
     */
    private boolean created;
    /**
     * The player's place at setup, restored by goHome after the boss is dealt with.
     */
    private GameSession.Spot home;
    /**
     * Set by the test so goHome can end a boss that a failed assertion left alive; it stays null
     * when the lair never produced one.
     */
    private WorldBossEntity boss;

    @BeforeEach
    void createACharacter() {
        player = GameSession.get().player();
        home = GameSession.Spot.ofPlayer();
        stats = BodySwapService.stats(player);
        created = stats.getStatus().isHasCreatedCharacter();
        // Both flags are forced before each test, so the player counts as a created, living
        // character whatever earlier tests left behind.
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getStatus().setAlive(true);
    }

    @AfterEach
    void goHome() {
        // The fighter leaves the boss's reach before it is in survival again.
        if (boss != null && boss.m_6084_()) boss.m_6469_(player.m_9236_().m_269111_().m_269075_(player), 1.0E6F);
        home.put();
        GameSession.play("/gamemode survival");
        // The raid is left even when the test stopped before leaving one, so a raid opened at a
        // failed step does not follow the player into the next test.
        GameSession.play("/noearaid leave");
        stats.getStatus().setHasCreatedCharacter(created);
        ScreenInput.close();
    }

    @Test
    void aPlayerInANoeaRaidIsKeptOutThenAHitJoinsTheFightUnderItsBarWhichTheBossSaveCarriesUntilItsDeath() {
        List<String> shown = new ArrayList<>();
        // visitTheLair collects every line shown while it searches, so a null boss fails with that
        // whole trail as its message.
        boss = visitTheLair(shown);
        assertNotNull(boss, shown.toString());
        ServerLevel otherWorld = player.m_284548_();
        // The lair position comes from the world boss save data under the key janemba, the same
        // entry visitTheLair polled.
        BlockPos lair = WorldBossManager.Data.get(otherWorld.m_7654_()).peek("janemba").lair;
        assertTrue(NativeJanembaArena.completed(otherWorld, lair), "the lowered lair's receipts are complete");
        // The lair block and the block above it are both checked, so the two-block column the boss
        // stands in is open rather than buried.
        assertTrue(otherWorld.m_8055_(lair).m_60795_() && otherWorld.m_8055_(lair.m_7494_()).m_60795_(), "the boss stands in its open arena, not in Hell's ground");
        // Opening a standard raid through the noearaid screen puts the player into a Noea raid,
        // and the attack that follows must neither join the fight nor show its bar.
        GameSession.play("/noearaid");
        ScreenInput.click("Create Standard raid");
        ScreenInput.close();
        GameSession.play("!look " + boss.m_20149_());
        shown = GameSession.play("!attack");
        // An empty play adds the next batch of output, because the join message and the boss bar
        // may arrive after the attack's own lines.
        shown.addAll(GameSession.play(""));
        assertFalse(shown.contains("You joined the fight against entity.dragonminez.saga_super_janemba."), shown.toString());
        assertFalse(shown.stream().anyMatch(line -> line.startsWith("[boss bar] entity.dragonminez.saga_super_janemba")), shown.toString());

        // From here on in creative (the raid keeps out the fighter above in survival), so the fighter outlives the boss's and the stampede's blows while it joins the fight and waits for the stampede.
        GameSession.play("/gamemode creative");
        // Leaving the raid lifts the gate, so the same look and attack now join the fight.
        GameSession.play("/noearaid leave");
        ScreenInput.close();
        GameSession.play("!look " + boss.m_20149_());
        shown = GameSession.play("!attack");
        shown.addAll(GameSession.play(""));
        assertTrue(shown.contains("You joined the fight against entity.dragonminez.saga_super_janemba."), shown.toString());
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[boss bar] entity.dragonminez.saga_super_janemba")), shown.toString());
        // The fight is read from the boss's saved tag under JanembaRecoveryCodec.KEY. Below, 10 is
        // the NBT compound type id, so each entry of Participants is read as a compound and the
        // first one must hold this player's UUID.
        CompoundTag fight = boss.m_20240_(new CompoundTag()).m_128469_(JanembaRecoveryCodec.KEY);
        assertEquals("active", fight.m_128461_("State"), fight.toString());
        assertEquals(player.m_20148_(), fight.m_128469_("Session").m_128437_("Participants", 10).m_128728_(0).m_128342_("Id"));

        boolean charged = false;
        // Looks for a stampede up to 45 times and stops as soon as one is seen; the assertion
        // message counts these tries as the 45 seconds.
        for (int line = 0; line < 45 && !charged; line++) {
            charged = GameSession.play("!look dragonminez:mini_janemba_stampede").stream().anyMatch(seen -> seen.startsWith("[looking at] entity.dragonminez.mini_janemba_stampede"));
        }
        List<Entity> stampede = new ArrayList<>();
        // Stampede entities are collected first and removed afterwards, so none is removed while
        // the level's entities are being walked. They are removed before the assertion, so even a
        // failed wait leaves none charging the player.
        for (Entity entity : otherWorld.m_8583_()) if (entity instanceof MiniJanembaStampedeEntity) stampede.add(entity);
        stampede.forEach(Entity::m_146870_);
        assertTrue(charged, "a stampede charges the fighter within 45 seconds");

        // A blow of 1.0E6 sourced from the player ends the boss: the next output must announce the
        // defeat, and the saved fight State becomes closed.
        boss.m_6469_(player.m_9236_().m_269111_().m_269075_(player), 1.0E6F);
        assertTrue(GameSession.play("").contains("entity.dragonminez.saga_super_janemba is defeated!"));
        assertEquals("closed", boss.m_20240_(new CompoundTag()).m_128469_(JanembaRecoveryCodec.KEY).m_128461_("State"));
    }

    /** Stands the player on a cloud above the lair's column (Hell's terrain is laid under it), then on Hell's floor at the lair, until its boss is there. */
    private WorldBossEntity visitTheLair(List<String> shown) {
        ServerLevel otherWorld = GameSession.get().server().m_129880_(HellService.OTHER_WORLD);
        // The Janemba lair picks its column in the Other World; the cloud goes at y 4 on that
        // column and the player stands at y 5, just above it.
        BlockPos column = new WorldBossLair.Janemba().pickColumn(otherWorld);
        BlockPos cloud = new BlockPos(column.m_123341_(), 4, column.m_123343_());
        otherWorld.m_7731_(cloud, MainBlocks.OTHERWORLD_CLOUD.get().m_49966_(), 3);
        player.m_8999_(otherWorld, cloud.m_123341_() + 0.5D, 5.0D, cloud.m_123343_() + 0.5D, 0.0F, 0.0F);
        GameSession.play("...");
        // After one play has let the player land, the cloud is taken away again so nothing of it
        // stays over the lair.
        otherWorld.m_7731_(cloud, Blocks.f_50016_.m_49966_(), 3);
        BlockPos at = null;
        // Up to 60 rounds; each round either drops the player down the column or, once the lair is
        // known, keeps them beside it, then plays once and reads the save.
        for (int line = 0; line < 60; line++) {
            int y = -80;
            while (at == null && y > -500 && otherWorld.m_8055_(new BlockPos(column.m_123341_(), y - 1, column.m_123343_())).m_60795_()) y--;
            if (at == null) player.m_8999_(otherWorld, column.m_123341_() + 0.5D, y, column.m_123343_() + 0.5D, 0.0F, 0.0F);
            else player.m_8999_(otherWorld, at.m_123341_() + 0.5D, at.m_123342_(), at.m_123343_() + 0.5D, 0.0F, 0.0F);
            shown.addAll(GameSession.play(""));
            WorldBossManager.Data.Entry entry = WorldBossManager.Data.get(otherWorld.m_7654_()).peek("janemba");
            // Until the lair is recorded there is nothing to stand beside, so the round only
            // repeats.
            if (entry == null || entry.lair == null) continue;
            // A boss is returned only after a round spent standing at the lair, and only while the
            // save's boss id resolves to a live world boss.
            if (at != null && entry.bossId != null && otherWorld.m_8791_(entry.bossId) instanceof WorldBossEntity boss && boss.m_6084_()) return boss;
            // The next round stands the player four blocks along x from the lair.
            at = entry.lair.m_7918_(4, 0, 0);
        }
        // Null after 60 rounds without a live boss; the caller's assertion then prints the
        // collected lines.
        return null;
    }
}
