/*
 * Drives the Tournament of Power through the requests a client would send: travel via Whis, open
 * the Zeno roster, start a match, ring fighters out, and leave. Setup records the player's level
 * and position, spawns Whis 3 along x from that position, and completes four saga quests. Teardown
 * rings fighters out and plays lines until no tournament is active, then removes Whis, uncompletes
 * the quests and teleports the player back. The helpers find Zenos and fighters by entity tag in
 * the player's current level, and playUntil plays empty lines until a given text is shown, so each
 * test waits on messages rather than on a fixed number of ticks.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.GameType;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Whis takes the player to the Tournament of Power, where the Zenos start a free-for-all. */
class TournamentOfPowerTest {
    /**
     * Quest keys for the saiyan, frieza, android and buu sagas; all are completed in setup so Whis
     * will offer the tournament, and index 3 is the Buu key that one test removes to see the
     * refusal.
     */
    private static final List<String> STORY = List.of(PlayerQuestData.sagaQuestKey("saiyan_saga", 16),
            PlayerQuestData.sagaQuestKey("frieza_saga", 16), PlayerQuestData.sagaQuestKey("android_saga", 15),
            PlayerQuestData.sagaQuestKey("buu_saga", 35));
    /**
     * Level and position the player started from; teardown teleports back here, and tests compare
     * against this level after leaving the arena.
     */
    private ServerLevel home;
    private double homeX;
    private double homeY;
    private double homeZ;
    /**
     * Spawned anew for each test in the home level; its entity id is what the travel request
     * carries.
     */
    private MastersEntity whis;

    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    private static StatsData stats() {
        // A player without the capability gives null, and every caller then fails with a
        // NullPointerException.
        return StatsProvider.get(StatsCapability.INSTANCE, player()).orElse(null);
    }

    @BeforeEach
    void meetWhis() {
        ServerPlayer player = player();
        home = player.m_284548_();
        homeX = player.m_20185_();
        homeY = player.m_20186_();
        homeZ = player.m_20189_();
        whis = MainEntities.MASTER_WHIS.get().m_20615_(home);
        whis.m_7678_(homeX + 3.0D, homeY, homeZ, 0.0F, 0.0F);
        home.m_7967_(whis);
        STORY.forEach(stats().getPlayerQuestData()::completeQuest);
    }

    @AfterEach
    void goHome() {
        // Up to 40 rounds of ringing every fighter out and playing a line, stopping once no
        // tournament is active, so a test that fails mid-match does not leave one running for the
        // next.
        for (int line = 0; line < 40 && TournamentOfPowerMatchService.hasActiveTournament(); line++) {
            ringOut();
            GameSession.play("");
        }
        whis.m_146870_();
        STORY.forEach(stats().getPlayerQuestData().getCompletedQuestIds()::remove);
        // Teleports to the recorded level and position, which also takes the player out of the
        // arena dimension if a test ended there.
        player().m_8999_(home, homeX, homeY, homeZ, 0.0F, 0.0F);
        Screens.settle();
    }

    private static List<String> playUntil(String text) {
        return playUntil(text, false);
    }

    /** Plays until the text is shown; with ringOut, every fighter is dropped below the stage before each line. */
    private static List<String> playUntil(String text, boolean ringOut) {
        List<String> seen = new ArrayList<>();
        // At most 40 played lines; seen keeps every line shown, so the AssertionError lists what
        // appeared instead of the awaited text.
        for (int line = 0; line < 40; line++) {
            if (ringOut) ringOut();
            List<String> shown = GameSession.play("");
            seen.addAll(shown);
            // Only this round's lines are checked, so text shown before the call cannot end the
            // wait.
            if (shown.contains(text)) return seen;
        }
        throw new AssertionError("never shown: " + text + " in " + seen);
    }

    private List<String> travel() {
        try {
            SparringNetwork.travelTournamentOfPower(whis.m_19879_());
        } catch (ClassCastException unwovenAccessor) {
            // Seating the Grand Priest goes through a mixin accessor, which this host does not
            // weave; the teleport and the Zenos come before it.
        }
        // The prompt may be shown on the first line after the request or later, so it is looked
        // for once and then waited for; either way the returned list holds everything seen.
        List<String> shown = GameSession.play("");
        if (!shown.contains("Speak to either Zeno to assemble a 10-minute free-for-all.")) {
            shown.addAll(playUntil("Speak to either Zeno to assemble a 10-minute free-for-all."));
        }
        // Every test that travels relies on the player being in the tournament dimension from here
        // on.
        assertEquals(TournamentOfPowerEvents.DIMENSION, player().m_9236_().m_46472_());
        return shown;
    }

    private static Entity zeno() {
        // The first entity that passes m_6084_ and carries the Zeno tag is returned; callers use
        // only its entity id and position.
        for (Entity entity : player().m_284548_().m_8583_()) {
            if (entity.m_6084_() && entity.m_19880_().contains(TournamentOfPowerEvents.ZENO_TAG)) return entity;
        }
        throw new AssertionError("no Zeno in " + player().m_284548_().m_46472_());
    }

    private static List<Entity> fighters() {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : player().m_284548_().m_8583_()) {
            if (entity.m_6084_() && entity.m_19880_().contains(TournamentOfPowerMatchService.FIGHTER_TAG)) found.add(entity);
        }
        return found;
    }

    private static void ringOut() {
        // Puts each tagged fighter at height -10 while keeping its other two coordinates, which
        // the match then reports as a ring-out.
        for (Entity fighter : fighters()) fighter.m_6021_(fighter.m_20185_(), -10.0D, fighter.m_20189_());
    }

    private static List<String> start(Entity zeno, String... fighterIds) {
        // Sends the start request with the Zeno's id and the roster entries, then plays one line
        // and returns it, so callers can check for the acceptance or rejection message.
        SparringNetwork.startTournamentOfPower(zeno.m_19879_(), List.of(fighterIds));
        return GameSession.play("");
    }

    @Test
    void aRingedOutRosterLeavesThePlayerTheWinnerWhoThenReturnsToEarth() {
        travel();
        assertEquals(TournamentOfPowerArenaBuilder.LOBBY_FLOOR, player().m_20183_());
        Entity zeno = zeno();
        // Posts the interact event a main-hand use on the Zeno fires; the next line must show the
        // roster screen.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player(), InteractionHand.MAIN_HAND, zeno));
        List<String> roster = GameSession.play("");
        assertTrue(roster.stream().anyMatch(line -> line.startsWith("[screen] TournamentOfPowerRosterScreen")), roster.toString());

        // Two roster entries give two tagged fighters, so the player is not counted among the
        // tagged fighters.
        assertTrue(start(zeno, "raditz", "nappa").contains("The Tournament of Power begins in 3!"));
        assertEquals(2, fighters().size());
        assertTrue(TournamentOfPowerArenaBuilder.insideStage(player().m_20183_().m_7495_()), "the player stands on the stage");
        playUntil("BEGIN! Ten minutes. No flying. Ring-outs count!");
        assertTrue(TournamentOfPowerMatchService.isFighting());
        // With ringOut on, both fighters are dropped before every line until the player is named
        // winner, and the collected lines must show both ring-outs.
        List<String> won = playUntil("Tester wins the Tournament of Power!", true);
        assertTrue(won.contains("Raditz was ringed out!") && won.contains("Nappa was ringed out!"), won.toString());
        playUntil("The Tournament of Power arena has been fully restored.");

        // Leaving is accepted only after the match is over, as
        // aRunningTournamentCannotBeLeftOrStartedTwice shows, and returns the player to the home
        // level.
        SparringNetwork.leaveTournamentOfPower();
        GameSession.play("");
        assertEquals(home.m_46472_(), player().m_9236_().m_46472_());
    }

    /** Clicks the roster screen at a point of its 960-wide design canvas, scaled and centred as the screen lays it out. */
    private static void clickCanvas(int designX, int designY) {
        Screen screen = ScreenInput.screen();
        // The scale is the smallest of 1, width/960 and (height - 64)/486, so the canvas never
        // grows past design size and 64 pixels of height stay outside it; a 480x307 screen gives
        // min(1, 0.5, 243/486) = 0.5.
        float scale = Math.min(1.0F, Math.min(screen.f_96543_ / 960.0F, (screen.f_96544_ - 64) / 486.0F));
        // Centred placement: x is (width - round(960*scale))/2 plus round(designX*scale), y is
        // (height - round(486*scale) - 64)/2 plus round(designY*scale); at scale 0.5 on 480x307,
        // design point (573, 147) becomes (0 + 287, 0 + 74).
        GameSession.play("!click " + ((screen.f_96543_ - Math.round(960 * scale)) / 2 + Math.round(designX * scale)) + " "
                + ((screen.f_96544_ - Math.round(486 * scale) - 64) / 2 + Math.round(designY * scale)));
    }

    @Test
    void aFighterDroppedInTheFreeForAllStaysOutWhenTheTeamsComeBack() {
        travel();
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player(), InteractionHand.MAIN_HAND, zeno()));
        GameSession.play("");
        clickCanvas(573, 147); // the mode switch, to team mode
        // Raditz and Nappa are added in team mode; after switching back to free-for-all, the
        // second Raditz click takes Raditz out and Krillin is added before team mode returns.
        ScreenInput.click("Raditz");
        clickCanvas(638, 73); // Team 2's slot
        ScreenInput.click("Nappa");
        clickCanvas(573, 147);
        ScreenInput.click("Raditz");
        ScreenInput.click("Krillin");
        clickCanvas(573, 147);
        assertTrue(ScreenInput.click("Start Team Battle").contains("The Tournament of Power begins in 3!"));
        // Names are sorted before comparing, so spawn order does not matter.
        assertEquals(List.of("Krillin", "Nappa"), fighters().stream().map(fighter -> fighter.m_7755_().getString()).sorted().toList());
    }

    @Test
    void aPlayerRingedOutLosesAndIsBroughtBackToTheLobby() {
        travel();
        start(zeno(), "raditz", "nappa");
        playUntil("BEGIN! Ten minutes. No flying. Ring-outs count!");
        // The player is dropped right after BEGIN so the player is the first one ringed out.
        player().m_6021_(player().m_20185_(), -10.0D, player().m_20189_());
        playUntil("Tester was ringed out!");
        List<Entity> left = fighters();
        // If two fighters are still tagged, one more is dropped so the match can end with one
        // winner; with one or none left, nothing is moved.
        if (left.size() > 1) left.get(0).m_6021_(left.get(0).m_20185_(), -10.0D, left.get(0).m_20189_());
        List<String> lost = playUntil("The Tournament of Power arena has been fully restored.");
        // Any winner line counts except the player's own.
        assertTrue(lost.stream().anyMatch(line -> line.endsWith(" wins the Tournament of Power!") && !line.startsWith("Tester")), lost.toString());
        // A ringed-out player ends on the lobby floor, not where they fell, and no tournament is
        // left active.
        assertEquals(TournamentOfPowerArenaBuilder.LOBBY_FLOOR, player().m_20183_());
        assertFalse(TournamentOfPowerMatchService.hasActiveTournament());
    }

    @Test
    void aPartyMemberRingedOutWhoLogsOutLeavesWithTheStateTheyBroughtInTheLobby() {
        travel();
        // The finally block makes Yamcha leave and the tester leave the party even when an
        // assertion fails.
        GameSession.get().join("Yamcha");
        try {
            ServerPlayer yamcha = GameSession.createSaiyan("Yamcha");
            // Yamcha is brought to the tester and joins their party, so the match started next
            // includes Yamcha.
            GameSession.play("/tp Yamcha Tester");
            GameSession.play("/dmzparty invite Yamcha");
            GameSession.play("@Yamcha /dmzparty accept");
            start(zeno(), "raditz", "nappa");
            playUntil("BEGIN! Ten minutes. No flying. Ring-outs count!");
            yamcha.m_6021_(yamcha.m_20185_(), -10.0D, yamcha.m_20189_());
            playUntil("Yamcha was ringed out!");
            // A ringed-out party member watches in spectator mode; logging out must restore
            // survival mode, clear invulnerability and place them on the lobby floor.
            assertEquals(GameType.SPECTATOR, yamcha.f_8941_.m_9290_());
            GameSession.get().leave("Yamcha");
            assertEquals(GameType.SURVIVAL, yamcha.f_8941_.m_9290_());
            assertFalse(yamcha.m_20147_(), "no longer invulnerable");
            assertEquals(TournamentOfPowerArenaBuilder.LOBBY_FLOOR, yamcha.m_20183_());
        } finally {
            // Runs on the normal path too, after the leave inside the try.
            GameSession.get().leave("Yamcha");
            GameSession.play("/dmzparty leave");
        }
    }

    @Test
    void zenoShrugsOffBlowsAndHisWarningsStartOverAfterAPause() {
        travel();
        Entity zeno = zeno();
        // Two consecutive calls give two different Zeno lines, and Zeno still passes m_6084_
        // afterwards.
        player().m_5706_(zeno);
        assertTrue(GameSession.play("").contains("Zeno: What was that for?"));
        player().m_5706_(zeno);
        assertTrue(GameSession.play("").contains("Zeno: Don't do that."));
        assertTrue(zeno.m_6084_());
        // After 31 quiet lines the warnings start over, so the next call gets the first line
        // again.
        for (int line = 0; line < 31; line++) GameSession.play("");
        player().m_5706_(zeno);
        assertTrue(GameSession.play("").contains("Zeno: What was that for?"));
        assertTrue(player().m_6084_());
    }

    @Test
    void whisOffersTheTournamentOnlyAfterTheBuuSaga() {
        // Only the Buu key is removed, so the refusal is tied to that saga alone.
        stats().getPlayerQuestData().getCompletedQuestIds().remove(STORY.get(3));
        SparringNetwork.travelTournamentOfPower(whis.m_19879_());
        assertTrue(GameSession.play("").contains("Whis will offer the Tournament of Power after you complete the Majin Buu Saga."));
        assertEquals(home.m_46472_(), player().m_9236_().m_46472_());
    }

    @Test
    void theZenosRefuseAShortOrLockedRosterAFarCallerAndAStartOutsideTheArena() {
        // Whis's id is sent as the Zeno, and the refusal names the arena because the player has
        // not travelled yet.
        Entity overworldZeno = whis;
        assertTrue(start(overworldZeno, "raditz").contains("Tournament start rejected: you are not in the Tournament of Power arena."));
        travel();
        Entity zeno = zeno();
        // An empty roster is too short; one fighter plus the player is enough, as the
        // single-fighter start in aRunningTournamentCannotBeLeftOrStartedTwice shows.
        assertTrue(start(zeno).contains("Tournament start rejected: choose enough fighters for at least two active competitors."));
        // Only the message prefix naming slot 1 is checked.
        List<String> locked = start(zeno, "broly_super_base");
        assertTrue(locked.stream().anyMatch(line -> line.startsWith("Tournament start rejected: slot 1")), locked.toString());
        // 20 further along that axis puts the player outside the 12-block range the refusal names.
        player().m_6021_(player().m_20185_(), player().m_20186_(), player().m_20189_() + 20.0D);
        assertTrue(start(zeno, "raditz").contains("Tournament start rejected: move within 12 blocks of the Zenos."));
        // After all four rejections no fighter was spawned and no tournament started.
        assertTrue(fighters().isEmpty());
        assertFalse(TournamentOfPowerMatchService.hasActiveTournament());
    }

    @Test
    void aTeamRosterNeedsTwoTeamsAndDistinctFighters() {
        travel();
        Entity zeno = zeno();
        // A fighter id repeated in one roster is refused at its second slot.
        assertTrue(start(zeno, "raditz", "raditz").contains("Tournament start rejected: slot 2 duplicates fighter 'raditz'."));
        // encode builds a team entry from a team number, a team name and a fighter id; both
        // entries on team 0 form a single team.
        List<String> oneTeam = start(zeno, TournamentOfPowerTeams.encode(0, "Earth", "raditz"),
                TournamentOfPowerTeams.encode(0, "Earth", "nappa"));
        assertTrue(oneTeam.contains("Tournament start rejected: team battle needs active fighters on at least two teams."), oneTeam.toString());
        // An encoded team entry followed by a plain id mixes the two roster formats, and slot 2 is
        // reported.
        List<String> mixed = start(zeno, TournamentOfPowerTeams.encode(1, "Saiyans", "raditz"), "nappa");
        assertTrue(mixed.contains("Tournament start rejected: slot 2 mixes team and free-for-all roster data."), mixed.toString());
        assertFalse(TournamentOfPowerMatchService.hasActiveTournament());
        // The same two-entry shape as the refused single-team roster, but on team 1, is accepted.
        assertTrue(start(zeno, TournamentOfPowerTeams.encode(1, "Saiyans", "raditz"),
                TournamentOfPowerTeams.encode(1, "Saiyans", "nappa")).contains("The Tournament of Power begins in 3!"));
    }

    @Test
    void aRunningTournamentCannotBeLeftOrStartedTwice() {
        travel();
        Entity zeno = zeno();
        start(zeno, "raditz");
        assertNotNull(zeno);
        // Standing 1 from the Zeno keeps the second start from being refused for distance, so it
        // reaches the already-running check.
        player().m_6021_(zeno.m_20185_() + 1.0D, zeno.m_20186_(), zeno.m_20189_());
        assertTrue(start(zeno, "nappa").contains("The Zenos are already watching another Tournament of Power."));
        // Leaving mid-match is refused and the player stays in the arena; teardown then rings the
        // fighters out to end the match.
        SparringNetwork.leaveTournamentOfPower();
        assertTrue(GameSession.play("").contains("Finish or lose the Tournament of Power before leaving."));
        assertEquals(TournamentOfPowerEvents.DIMENSION, player().m_9236_().m_46472_());
    }
}
