/*
 * Builds one World Tournament arena for the whole class, runs the announcer, sparring and bracket
 * flows on it, and removes it at the end. buildTheArena queues a forced build 72 blocks ahead of
 * the player and plays empty lines until completion is shown. removeTheArena starts a bounded
 * removal, waits for it if needed, and confirms that locate finds nothing. The static ground and
 * center positions are shared by all tests and by both class-level steps. Each test starts 3
 * blocks from the single live announcer; when it ends, the tagged fighters are removed, the Saiyan
 * saga completion is undone, and the player is sent home at full health.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.TournamentAnnouncerEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A World Tournament arena forced ahead of the player, its announcer and a fight on its court. */
class WorldTournamentArenaTest {
    /**
     * Completing this Saiyan saga quest unlocks the fighters used here;
     * aFighterWhoseSagaIsUnfinishedIsNotSummoned and aBracketNeedsAnUnlockedFighterAndReadyPlayers
     * need it absent, so leaveTheCourt removes it after every test.
     */
    private static final String SAIYAN_FINALE = PlayerQuestData.sagaQuestKey("saiyan_saga", 16);
    /**
     * Set once in buildTheArena and used by the tests and by removeTheArena to build the expected
     * messages.
     */
    private static BlockPos ground;
    private static BlockPos center;
    private double homeX;
    private double homeY;
    private double homeZ;

    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    private static ServerLevel level() {
        return player().m_284548_();
    }

    private static StatsData stats() {
        // Read fresh on each call through the stats capability, resolving to null if the player
        // has none.
        return StatsProvider.get(StatsCapability.INSTANCE, player()).orElse(null);
    }

    /**
     * Plays up to 40 empty lines and returns only the output of the first line that shows a
     * message with the prefix, not the lines before it; after 40 lines it throws AssertionError.
     */
    private static List<String> playUntil(String prefix) {
        for (int line = 0; line < 40; line++) {
            List<String> shown = GameSession.play("");
            if (shown.stream().anyMatch(text -> text.startsWith(prefix))) return shown;
        }
        throw new AssertionError("never shown: " + prefix);
    }

    @BeforeAll
    static void buildTheArena() {
        ServerPlayer player = player();
        // Clearing queued schematic tasks and the saved placement lets the forced build start from
        // nothing, even if an earlier run left one behind.
        TournamentSchematicBuilder.resetTasks();
        TournamentSavedData.get(level()).clearPlacement();
        // The yaw is zeroed only around the spawn command and restored afterwards, so the
        // placement sees the facing that ground was computed for.
        float yaw = player.m_146908_();
        player.m_146922_(0.0F);
        // Ground sits at y 63, 72 blocks along +z from the player, which is ahead when the yaw is
        // 0.
        ground = new BlockPos(player.m_146903_(), 63, player.m_146907_() + 72);
        List<String> queued = GameSession.play("/noea test spawn world_tournament force");
        player.m_146922_(yaw);
        center = ground.m_6630_(2); // as a surveyed site places it
        // The first queued message must name center, two blocks above ground, which confirms the
        // build used the expected site.
        assertEquals("Forced World Tournament build queued at " + center.m_123344_()
                + ". Terrain and existing builds in its footprint will be overwritten.", queued.get(0));
        playUntil("World Tournament completed at " + center.m_123344_());
    }

    @AfterAll
    static void removeTheArena() {
        List<String> removal = GameSession.play("/noea test unspawn world_tournament");
        assertEquals("Bounded World Tournament removal started. Only unchanged schematic blocks will be removed; "
                + "terrain grading and later edits are preserved.", removal.get(0));
        // Removal may already finish within the command's own line; only otherwise is more play
        // needed.
        if (!removal.contains("World Tournament removal completed at " + center.m_123344_() + ".")) {
            playUntil("World Tournament removal completed at " + center.m_123344_());
        }
        // Locating afterwards proves that the saved placement is gone.
        assertEquals(List.of("The World Tournament has not spawned yet."), GameSession.play("/noea tournament locate"));
    }

    @BeforeEach
    void standBesideTheAnnouncer() {
        // Home is saved per test so leaveTheCourt can return the player after a fight has moved
        // them onto the court.
        homeX = player().m_20185_();
        homeY = player().m_20186_();
        homeZ = player().m_20189_();
        Entity announcer = announcer();
        // Places the player 3 blocks toward -x from the announcer, at its height.
        player().m_6021_(announcer.m_20185_() - 3.0D, announcer.m_20186_(), announcer.m_20189_());
    }

    @AfterEach
    void leaveTheCourt() {
        // Removes every entity tagged as a sparring enemy or an exhibition fighter, so a match
        // left by one test does not carry into the next.
        for (Entity entity : level().m_8583_()) {
            if (entity.m_19880_().contains(SparringMatchService.ENEMY_TAG)
                    || entity.m_19880_().contains(SparringMatchService.SPECTATE_FIGHTER_TAG)) entity.m_146870_();
        }
        GameSession.play("");
        stats().getPlayerQuestData().getCompletedQuestIds().remove(SAIYAN_FINALE);
        player().m_6021_(homeX, homeY, homeZ);
        // Health is reset to the maximum in case a fight hurt the player.
        player().m_21153_(player().m_21233_());
        Screens.settle();
    }

    private static TournamentAnnouncerEntity announcer() {
        TournamentAnnouncerEntity found = null;
        for (Entity entity : level().m_8583_()) {
            if (entity instanceof TournamentAnnouncerEntity announcer && announcer.m_6084_()) {
                // A second live announcer fails the test here, so tests never have to pick between
                // two.
                assertEquals(null, found, "one announcer only");
                found = announcer;
            }
        }
        assertNotNull(found);
        return found;
    }

    /**
     * Returns the first live mob carrying the enemy tag, or null when none was summoned, which
     * aFighterWhoseSagaIsUnfinishedIsNotSummoned checks.
     */
    private static Mob enemy() {
        for (Entity entity : level().m_8583_()) {
            if (entity instanceof Mob mob && mob.m_6084_() && mob.m_19880_().contains(SparringMatchService.ENEMY_TAG)) return mob;
        }
        return null;
    }

    private static List<String> fight(String fighterId) {
        // Starts a fight from the tournament roster through the announcer, with CORRECT_STATS on
        // the World Tournament court, then plays one line and returns what it showed.
        SparringNetwork.start(announcer().m_19879_(), SparringRoster.TOURNAMENT, fighterId, true,
                TournamentPowerMode.CORRECT_STATS, TournamentArena.WORLD_TOURNAMENT, false);
        return GameSession.play("");
    }

    @Test
    void theAnnouncerOpensTheFighterSelectAndAWonCourtFightPaysTrainingPoints() {
        // Posts the entity-interact event directly on the Forge bus for the announcer; the next
        // line must show the fighter-select screen.
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(player(), InteractionHand.MAIN_HAND, announcer()));
        List<String> select = GameSession.play("");
        assertTrue(select.stream().anyMatch(line -> line.startsWith("[screen] SparringSelectionScreen: World Tournament Fighter Select")), select.toString());

        stats().getPlayerQuestData().completeQuest(SAIYAN_FINALE);
        // Training points are read after the unlock and before the fight, so the later comparison
        // measures only what the win paid.
        double points = stats().getResources().getTrainingPointsExact();
        List<String> started = fight("raditz");
        assertTrue(started.contains("Correct Stats at Stage Battle. Power-ups disabled; tournament rewards are enabled."), started.toString());
        assertTrue(WorldTournamentEvents.isInside(level(), player().m_20183_()), "the player fights on the court");
        Mob raditz = enemy();
        assertNotNull(raditz);
        assertTrue(SparringMatchService.hasActiveWorldTournamentFight(level()));

        playUntil("[action bar] FIGHT!");
        // The 1.0E9 hit comes only after FIGHT! is shown, so it lands in the live match and ends
        // it within one line.
        raditz.m_6469_(level().m_269111_().m_269075_(player()), 1.0E9F);
        List<String> won = GameSession.play("");
        assertTrue(won.contains("[title] Tester Wins!"), won.toString());
        assertTrue(won.stream().anyMatch(line -> line.startsWith("Your team defeated Raditz! +")), won.toString());
        assertTrue(stats().getResources().getTrainingPointsExact() > points);
        // The test waits for the arena to report a full restore before it ends.
        playUntil("The World Tournament arena has been fully restored.");
    }

    @Test
    void anExhibitionBetweenTwoFightersEndsWhenOneFalls() {
        stats().getPlayerQuestData().completeQuest(SAIYAN_FINALE);
        // The player only watches raditz against nappa: they count as busy while it runs and are
        // free again once one fighter falls.
        SparringNetwork.spectate(announcer().m_19879_(), SparringRoster.TOURNAMENT, "raditz", "nappa", true,
                TournamentPowerMode.CORRECT_STATS, TournamentArena.WORLD_TOURNAMENT, false);
        List<String> shown = new ArrayList<>(GameSession.play(""));
        List<Mob> fighters = new ArrayList<>();
        for (Entity entity : level().m_8583_()) {
            if (entity instanceof Mob mob && mob.m_6084_() && mob.m_19880_().contains(SparringMatchService.SPECTATE_FIGHTER_TAG)) fighters.add(mob);
        }
        // Exactly two live mobs must carry the spectate tag.
        assertEquals(2, fighters.size(), shown.toString());
        assertTrue(shown.contains("Exhibition mode: Raditz vs Nappa. Hold the remappable Flow modifier for 3 seconds to stop watching."), shown.toString());
        assertTrue(SparringMatchService.isPlayerBusyForFeature(player().m_20148_()));
        shown.addAll(playUntil("[action bar] FIGHT!"));
        // The second fighter is killed by a hit credited to the first; either win line is
        // accepted.
        fighters.get(1).m_6469_(level().m_269111_().m_269333_(fighters.get(0)), 1.0E9F);
        shown.addAll(GameSession.play(""));
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("Raditz wins!") || line.startsWith("Nappa wins!")), shown.toString());
        assertFalse(SparringMatchService.isPlayerBusyForFeature(player().m_20148_()));
    }

    @Test
    void aFighterWhoseSagaIsUnfinishedIsNotSummoned() {
        // Without the Saiyan saga completion the start is refused with a message ending in the
        // summoning hint, and no enemy is spawned.
        List<String> shown = fight("raditz");
        assertTrue(shown.stream().anyMatch(line -> line.endsWith(" before summoning this fighter.")), shown.toString());
        assertEquals(null, enemy());
    }

    @Test
    void theStandingArenaCanNeitherBePlacedAgainNorRemovedMidFight() {
        // A placement without force is refused while the arena stands and names the same center.
        List<String> again = GameSession.play("/noea test spawn world_tournament");
        assertEquals(List.of("World Tournament already exists or is reserved at " + center.m_123344_()
                + ". Remove the existing structure before placing another."), again);
        stats().getPlayerQuestData().completeQuest(SAIYAN_FINALE);
        // Once a fight is running, removal is refused and so is a second fight.
        fight("raditz");
        assertTrue(GameSession.play("/noea test unspawn world_tournament")
                .contains("The World Tournament cannot be removed during an active match."));
        assertTrue(fight("nappa").contains("A party member must finish their current match first."));
    }

    @Test
    void anAllNpcBracketFightsItsFirstMatchOnTheCourt() {
        stats().getPlayerQuestData().completeQuest(SAIYAN_FINALE);
        List<String> shown = GameSession.play("/noea tournament bracket");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] TournamentBracketScreen: World Tournament")), shown.toString());
        // Creating, choosing the all-NPC mode and starting queues a match with no player fighters.
        ScreenInput.click("Create bracket");
        ScreenInput.click("All NPC tournament");
        List<String> queued = ScreenInput.click("Start tournament");
        assertTrue(queued.contains("[action bar] Start queued. The match will begin automatically when the arena is ready.  |  /noea tournament bracket"), queued.toString());
        assertTrue(TournamentBracketService.anyActive());
        boolean advanced = false;
        // The match ends by knockout, out of bounds or, at the latest, its 180 s time limit.
        for (int line = 0; line < 190 && !advanced; line++) {
            advanced = GameSession.play("").stream().anyMatch(text -> text.contains(" advances!"));
        }
        assertTrue(advanced, "a first-round winner advances");
        // Ending the tournament must leave no bracket active, so later bracket tests start from
        // none.
        ScreenInput.click("End tournament");
        assertFalse(TournamentBracketService.anyActive());
    }

    @Test
    void aBracketNeedsAnUnlockedFighterAndReadyPlayers() {
        GameSession.play("/noea tournament bracket");
        // Before the Saiyan saga is completed no fighter is unlocked, so creating a bracket is
        // refused; afterwards the lobby is created but will not start until players press Ready.
        assertTrue(ScreenInput.click("Create bracket").contains("Unlock a tournament fighter first."));
        stats().getPlayerQuestData().completeQuest(SAIYAN_FINALE);
        ScreenInput.click("Create bracket");
        assertTrue(ScreenInput.click("Start tournament").contains("Every player fighter must press Ready before starting."));
        // Ending the lobby leaves no bracket active.
        ScreenInput.click("End lobby");
        assertFalse(TournamentBracketService.anyActive());
    }

    @Test
    void strayMobsAreKeptOutOfTheArena() {
        Zombie zombie = EntityType.f_20501_.m_20615_(level());
        zombie.m_6034_(center.m_123341_() + 0.5D, center.m_123342_(), center.m_123343_() + 0.5D);
        // The same zombie is refused at the arena center and accepted 300 blocks along x from it,
        // which ties the refusal to the position; it is then discarded.
        assertFalse(level().m_7967_(zombie));
        zombie.m_6034_(center.m_123341_() + 300.5D, center.m_123342_(), center.m_123343_() + 0.5D);
        assertTrue(level().m_7967_(zombie));
        zombie.m_146870_();
    }

    @Test
    void theAnnouncerCannotBeHurt() {
        TournamentAnnouncerEntity announcer = announcer();
        // A hit of 1.0E9 leaves the announcer alive, at full health and not removed.
        announcer.m_6469_(level().m_269111_().m_269075_(player()), 1.0E9F);
        assertTrue(announcer.m_6084_());
        assertEquals(announcer.m_21233_(), announcer.m_21223_());
        assertFalse(announcer.m_213877_());
    }
}
