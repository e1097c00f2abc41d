/*
 * Drives the combat-practice ledger and the combat, dummy and Fly Clash commands through
 * GameSession, which plays chat commands and !-prefixed inputs and returns the lines shown to the
 * player. A test switches recording on, plays inputs, then exports the ledger to a file whose path
 * is read from the single reply line. It searches that file's tab-separated rows for event kinds.
 * The tests share one session player, so any test that changes its stats, the combat switch, its
 * health or its position saves them first and restores them in a finally block. Helpers find
 * dummies and the mob the player last hit from the player's state and its level's entities.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.TrainingDummyEntity;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.Test;

class CombatPracticeTest {
    /**
     * Read from the session on every call rather than kept in a field, so each helper works on
     * whichever player the shared session holds at that moment.
     */
    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    /**
     * The filter on m_213877_ is the same flag the removal test expects to become true, so dummies
     * the remove command has already handled are left out.
     */
    private static List<TrainingDummyEntity> dummies() {
        List<TrainingDummyEntity> dummies = new ArrayList<>();
        player().m_284548_().m_8583_().forEach(entity -> {
            if (entity instanceof TrainingDummyEntity dummy && !dummy.m_213877_()) dummies.add(dummy);
        });
        return dummies;
    }

    /**
     * The reply must be exactly one line that starts with the prefix, and the rest of that line is
     * the file path; for example "Combat ledger exported: ledger.tsv" gives ledger.tsv. Any other
     * reply fails, with the whole reply list as the message.
     */
    private static Path exported(List<String> shown) {
        String prefix = "Combat ledger exported: ";
        assertTrue(shown.size() == 1 && shown.get(0).startsWith(prefix), shown.toString());
        return Path.of(shown.get(0).substring(prefix.length()));
    }

    /**
     * Exporting while recording writes a snapshot and leaves recording on, and turning recording
     * off writes one last export. After that, export prints nothing, which the empty-list check
     * proves. Both files are deleted at the end only when every assertion before that has passed.
     */
    @Test
    void recordingStartsExportsAndStopsWithAFinalExport() throws IOException {
        GameSession.play("/noea combatpractice on");
        assertTrue(CombatDiagnostics.active(player()));
        Path snapshot = exported(GameSession.play("/noea combatpractice export"));
        // Rows are tab-separated, so an event kind is matched with a tab on each side; a longer
        // kind that merely contains the same word does not match.
        assertTrue(Files.readAllLines(snapshot).get(0).contains("\tstart\t"));
        assertTrue(CombatDiagnostics.active(player()));
        Path last = exported(GameSession.play("/noea combatpractice off"));
        assertFalse(CombatDiagnostics.active(player()));
        assertTrue(Files.readAllLines(last).stream().anyMatch(line -> line.contains("\tresource-context\t")));
        assertEquals(List.of(), GameSession.play("/noea combatpractice export"));
        Files.delete(snapshot);
        Files.delete(last);
    }

    /** On the ground, with Noea Styled Combat on, the attack is the mod's: a light press commits and lands, the heavy press knocks the foe back, and the ledger records it. */
    @Test
    void onTheGroundTheLightAttackAndTheHeavyAreTheModsAndLedgered() throws IOException {
        // The stats are saved as a tag, and the combat switch's prior value is read, before
        // anything changes, so the finally block can put both back.
        StatsData stats = BodySwapService.stats(player());
        CompoundTag before = stats.save();
        boolean combat = ExperimentalFeatures.combat(player());
        stats.getStatus().setHasCreatedCharacter(true);
        GameSession.play("/noea experimental combat on");
        GameSession.play("/noea combatpractice on");
        GameSession.play("/summon zombie ~2 ~ ~");
        List<Zombie> zombies = new ArrayList<>();
        // Summon returns no handle to the new mob, so the zombie is found by scanning the level
        // for zombies that pass m_6084_, and the first match is used.
        player().m_284548_().m_8583_().forEach(entity -> {
            if (entity instanceof Zombie each && each.m_6084_()) zombies.add(each);
        });
        Zombie zombie = zombies.get(0);
        try {
            GameSession.play("!look zombie");
            GameSession.play("!attack");
            // Two attack presses are played before the distance is measured, so the knockback
            // check compares against where the light strikes left the zombie.
            GameSession.play("!attack");
            double distance = zombie.m_20270_(player());
            GameSession.play("!use");
            GameSession.play("");
            // The heavy press plus one empty line, which lets play run on without input, must
            // leave the zombie more than one block farther off; for example, measured at 2.0 it
            // must end beyond 3.0.
            assertTrue(zombie.m_20270_(player()) > distance + 1.0D);
            Path ledger = exported(GameSession.play("/noea combatpractice off"));
            List<String> rows = Files.readAllLines(ledger);
            // Each of the three kinds must appear in at least one row, and the kind is passed as
            // the failure message, so a missing one is named.
            for (String kind : List.of("input", "commit", "contact")) assertTrue(rows.stream().anyMatch(row -> row.contains("\t" + kind + "\t")), kind);
            Files.delete(ledger);
        } finally {
            // Runs even when an assertion fails, so the zombie call, the saved stats and the
            // earlier combat switch value are always applied.
            zombie.m_146870_();
            stats.load(before);
            GameSession.play("/noea experimental combat " + (combat ? "on" : "off"));
        }
    }

    /** A close-range lunge carries the player to its foe, on the ground from 3 blocks and in combat flight from 7: its client moves it, the server takes where it went, and the strike lands. */
    @Test
    void aLungeCarriesThePlayerToItsFoeOnTheGroundAndInCombatFlight() throws IOException {
        StatsData stats = BodySwapService.stats(player());
        CompoundTag before = stats.save();
        boolean combat = ExperimentalFeatures.combat(player());
        // Position is saved as well as stats and the combat switch, because the lunge moves the
        // player and flight changes its status.
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        stats.getStatus().setHasCreatedCharacter(true);
        GameSession.play("/noea experimental combat on");
        try {
            // The player at 0.5 64 0.5, facing yaw 0, and the zombie at 0.5 64 3.5 are 3 blocks
            // apart on z; the approach-start row must then read requested=2.5 ground=true.
            GameSession.play("/tp @s 0.5 64 0.5 0 0");
            GameSession.play("/summon zombie 0.5 64 3.5");
            assertLungeLands("zombie", "requested=2.5 ground=true");
            // Flight is switched on through the stats before the second lunge, which must start
            // with ground=false.
            flyInCombatFlight(stats);
            GameSession.play("/tp @s 0.5 70 0.5 0 0");
            GameSession.play("/noea dummy spawn stationary");
            // The dummy is moved by type selector to 0.5 70 7.5, 7 blocks along z from the player
            // at the same height, and its start row must read requested=7.0 ground=false.
            GameSession.play("/tp @e[type=noeabosses:training_dummy] 0.5 70 7.5");
            assertLungeLands("noeabosses:training_dummy", "requested=7.0 ground=false");
        } finally {
            // Kills every zombie and training dummy by type, not only this test's. It then loads
            // the saved stats and sends a stats sync so the client's copy matches them.
            GameSession.play("/kill @e[type=zombie]");
            GameSession.play("/kill @e[type=noeabosses:training_dummy]");
            stats.load(before);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player()), player());
            home.put();
            GameSession.play("/noea experimental combat " + (combat ? "on" : "off"));
        }
    }

    /** Flight learned and switched on in combat flight, as F and X give it. */
    static void flyInCombatFlight(StatsData stats) {
        // The fly skill is registered, set to level 1 and made active, and flight mode is set to
        // 1. The stats are then synced, so the client, which moves the player during a lunge, sees
        // the same flight.
        stats.getSkills().registerDefaultSkill("fly", 10);
        stats.getSkills().setSkillLevel("fly", 1);
        stats.getSkills().setSkillActive("fly", true);
        stats.getStatus().setFlightMode(1);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player()), player());
    }

    /**
     * Records one lunge. It starts recording, runs the refill command, looks at the foe by name,
     * attacks, and plays one empty line so the approach can finish. It then exports the ledger and
     * deletes the file before checking its rows.
     */
    private static void assertLungeLands(String foe, String start) throws IOException {
        GameSession.play("/noea combatpractice on");
        GameSession.play("/noea test refill");
        GameSession.play("!look " + foe);
        GameSession.play("!attack");
        GameSession.play("");
        Path ledger = exported(GameSession.play("/noea combatpractice off"));
        List<String> rows = Files.readAllLines(ledger);
        Files.delete(ledger);
        assertTrue(rows.stream().anyMatch(row -> row.contains("\tapproach-start\t" + start)), rows.toString());
        // When no approach-arrive row exists, the full row dump is used in its place; that text
        // has no actual=, so the next check fails and shows every row.
        String arrived = rows.stream().filter(row -> row.contains("\tapproach-arrive\t")).findFirst().orElse(rows.toString());
        // For a row holding "actual=2.41 ...", the split yields 2.41, which passes; a value of 0.5
        // or less fails, because the player must really have moved.
        assertTrue(arrived.contains("actual=") && Double.parseDouble(arrived.split("actual=")[1].split(" ")[0]) > 0.5D, arrived);
        assertTrue(rows.stream().anyMatch(row -> row.contains("\tcontact\t")), rows.toString());
    }

    /** A zombie and a Saibaman that the player hits turn on the player. */
    @Test
    void aZombieAndASaibamanThatThePlayerHitsTargetThePlayer() {
        // Health and position are saved because the struck foes turn on the player while the test
        // runs.
        float health = player().m_21223_();
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        try {
            // Each foe is placed 3 blocks off on a different axis, and its m_5448_ must be the
            // very same player object, checked by identity.
            assertSame(player(), hitByThePlayer("zombie", "0.5 64 3.5").m_5448_());
            assertSame(player(), hitByThePlayer("dragonminez:saga_saibaman", "3.5 64 0.5").m_5448_());
        } finally {
            GameSession.play("/kill @e[type=zombie]");
            GameSession.play("/kill @e[type=dragonminez:saga_saibaman]");
            player().m_21153_(health);
            home.put();
        }
    }

    /** A Saibaman that the player hits dashes at the player of its own accord, on a roll of 18% a second: a dash, or its cooldown after, lasts past a line. */
    @Test
    void aSaibamanThatThePlayerHitsDashesAtThePlayer() {
        float health = player().m_21223_();
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        try {
            // The Saibaman is hit from 5 blocks away, then up to 40 empty lines are played. The
            // loop stops once a dash is committed or a cooldown end has been set, since either
            // shows that a dash began. At 18% a second and 20 ticks a line, 40 lines without a
            // dash has a chance of about 0.82^40, near 0.04%.
            Mob saibaman = hitByThePlayer("dragonminez:saga_saibaman", "0.5 64 5.5");
            boolean dashed = false;
            for (int line = 0; line < 40 && !dashed; line++) {
                GameSession.play("");
                dashed = FlyClashService.isCommitted(saibaman) || FlyClashService.cooldownEnds(saibaman) > 0L;
            }
            assertTrue(dashed);
        } finally {
            GameSession.play("/kill @e[type=dragonminez:saga_saibaman]");
            player().m_21153_(health);
            home.put();
        }
    }

    /**
     * Returns m_21214_ cast to Mob. If that call gives something other than a Mob, the cast throws
     * ClassCastException; a null result is returned as null.
     */
    private static Mob hitByThePlayer(String type, String spot) {
        GameSession.play("/tp @s 0.5 64 0.5 0 0");
        GameSession.play("/summon " + type + " " + spot);
        GameSession.play("!look " + type);
        GameSession.play("!attack");
        return (Mob) player().m_21214_();
    }

    @Test
    void unlockOverrideIsSetAndCleared() {
        GameSession.play("/noea combatpractice unlock on");
        assertTrue(CombatDiagnostics.override(player()));
        GameSession.play("/noea combatpractice unlock off");
        assertFalse(CombatDiagnostics.override(player()));
    }

    @Test
    void experimentalSwitchesToggleOneFeatureOrBoth() {
        // Both features are turned off first, so the bare combat command starts from a known
        // state. With no on/off argument it flips combat, and the reply's second line shows the
        // new state. A bare experimental off clears both features.
        GameSession.play("/noea experimental off");
        List<String> shown = GameSession.play("/noea experimental combat");
        assertEquals("Noea Styled Combat (combos / Step Vanish): [ON]", shown.get(1));
        assertTrue(ExperimentalFeatures.combat(player()));
        assertFalse(ExperimentalFeatures.grabs(player()));
        GameSession.play("/noea experimental grab on");
        assertTrue(ExperimentalFeatures.grabs(player()));
        GameSession.play("/noea experimental off");
        assertFalse(ExperimentalFeatures.combat(player()));
        assertFalse(ExperimentalFeatures.grabs(player()));
    }

    @Test
    void turningCombatOffStopsARecording() {
        GameSession.play("/noea experimental combat on");
        GameSession.play("/noea combatpractice on");
        // Turning combat off while recording also stops the recording and exports it. The export
        // line is the first of several shown, so only that line is passed to exported.
        List<String> shown = GameSession.play("/noea experimental combat off");
        assertFalse(CombatDiagnostics.active(player()));
        exported(shown.subList(0, 1)).toFile().delete();
    }

    @Test
    void dummySpawnsWithItsPowerAndIsPoweredAndRemovedBySelector() {
        // Spawn replies with one line that ends in the dummy's UUID after the marker, and that
        // text is matched against each dummy's m_20148_ string. The 5000 becomes its sensed power.
        // Power and remove each report how many dummies the selector matched.
        List<String> shown = GameSession.play("/noea dummy spawn stationary 5000");
        String marker = "Remove with /noea dummy remove ";
        assertTrue(shown.size() == 1 && shown.get(0).contains(marker), shown.toString());
        String id = shown.get(0).substring(shown.get(0).indexOf(marker) + marker.length());
        TrainingDummyEntity dummy = dummies().stream().filter(each -> each.m_20148_().toString().equals(id)).findFirst().orElseThrow();
        assertEquals(TrainingDummyEntity.Mode.STATIONARY, dummy.mode());
        assertEquals(5000.0D, dummy.sensePower());
        assertEquals(List.of("Training dummies: 1 (power)"), GameSession.play("/noea dummy power " + id + " 777"));
        assertEquals(777.0D, dummy.sensePower());
        assertEquals(List.of("Training dummies: 1 (remove)"), GameSession.play("/noea dummy remove " + id));
        assertTrue(dummy.m_213877_());
    }

    @Test
    void dummyCommandsSkipEntitiesThatAreNotDummies() {
        // @s selects the player, which is not a dummy, so pulse reports a count of 0.
        assertEquals(List.of("Training dummies: 0 (pulse)"), GameSession.play("/noea dummy pulse @s"));
    }

    @Test
    void vanillaMobFlyClashCountersCanBeSwitched() {
        // The setting is read without a player, so it is shared by every test; this test ends by
        // switching it off.
        GameSession.play("/noea fly_clash vanilla_mobs on");
        assertTrue(FlyClashSettings.allowVanillaMobCounters());
        assertEquals(List.of("Vanilla mob Fly Clash counters are enabled."), GameSession.play("/noea fly_clash vanilla_mobs"));
        GameSession.play("/noea fly_clash vanilla_mobs off");
        assertFalse(FlyClashSettings.allowVanillaMobCounters());
    }
}
