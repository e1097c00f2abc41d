/*
 * Tests the galaxy map's pod autopilot in Deep Space. Before each test, the setup records the
 * player's position and the V095 data root, then moves the player to Deep Space. After each test,
 * the route is cancelled, the pod removed, the data root and Beerus unlock tag restored, and the
 * player sent home. `board` spawns a pod at the player and mounts it, and `engage` sends an engage
 * request for a body and returns the lines of one advance. The tests cover arrival at Mars,
 * engaging from the atlas, the need for a pod, one route at a time, and destinations locked behind
 * an unlock or a saga.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The galaxy map's pod autopilot in Deep Space: routes to the solar system's bodies and their locks. */
class SpacePodAutopilotTest {
    private GameSession.Spot home;
    private SpacePodEntity pod;
    private CompoundTag v095;

    /**
     * Read each time rather than stored, so every call uses the session's current player.
     */
    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    @BeforeEach
    void launchIntoSpace() {
        ServerPlayer player = player();
        home = GameSession.Spot.ofPlayer();
        // Snapshot of the V095 data root, put back in `comeHome` so unlocks or routes from a test
        // do not carry over.
        v095 = player.getPersistentData().m_128469_(V095PlayerData.ROOT).m_6426_();
        GameSession.toDeepSpace();
        assertEquals(DeepSpaceTravel.SPACE, player.m_9236_().m_46472_());
    }

    @AfterEach
    void comeHome() {
        ScreenInput.close();
        // A route still engaged is cancelled first, then the player and pod are cleared before
        // data and position are restored.
        GalaxyNavigationService.cancel(player(), "test over");
        player().m_8127_();
        if (pod != null) pod.m_146870_();
        player().getPersistentData().m_128365_(V095PlayerData.ROOT, v095);
        player().m_20137_(DivineVisitorEvents.BEERUS_PLANET_UNLOCK_TAG);
        home.put();
        GameSession.play("");
    }

    /**
     * The pod is spawned at the player's position with zero rotation; the assertion fails the test
     * if the player cannot ride it.
     */
    private void board() {
        ServerLevel space = player().m_284548_();
        pod = MainEntities.SPACE_POD.get().m_20615_(space);
        pod.m_7678_(player().m_20185_(), player().m_20186_(), player().m_20189_(), 0.0F, 0.0F);
        space.m_7967_(pod);
        assertTrue(player().m_7998_(pod, true));
    }

    /**
     * The request goes through the mod's network entry, and one advance lets the server answer.
     */
    private static List<String> engage(long body) {
        DeepSpaceNetwork.galaxyRequest(GalaxyRequestPacket.ENGAGE, body);
        return GameSession.play("");
    }

    @Test
    void theAutopilotFliesThePodToMarsAndStopsBesideIt() {
        board();
        List<String> seen = new ArrayList<>(engage(CanonicalSolarSystem.MARS_ID));
        // Advances at most 40 times, stopping once the arrival line appears.
        for (int line = 0; line < 40 && !seen.contains("Arrived at Mars (Mether). Press J to land."); line++) {
            seen.addAll(GameSession.play(""));
        }
        assertTrue(seen.contains("Arrived at Mars (Mether). Press J to land."), seen.toString());
        CanonicalSolarSystem.Body mars = CanonicalSolarSystem.body(CanonicalSolarSystem.MARS_ID);
        double distance = pod.m_20182_().m_82554_(new Vec3(mars.x(), mars.y(), mars.z()));
        // The pod has to end within 300 blocks of Mars's centre, the coordinates from the solar
        // system's table.
        assertTrue(distance < 300.0D, "the pod stops near Mars, " + distance + " blocks away");
        assertFalse(GalaxyNavigationService.active(player()));
        assertTrue(player().m_20202_() == pod);
    }

    @Test
    void clickingADrawnBodyOnTheAtlasLetsTheAutopilotBeEngagedForIt() {
        board();
        // Finds every "Venus (Vutis)" label drawn by the atlas opened with M; the last match's x
        // and y become the point to click.
        Matcher venus = Pattern.compile("\"Venus \\(Vutis\\)\" at (\\d+),(\\d+)").matcher(String.join("\n", GameSession.play("!key M")));
        String point = null;
        while (venus.find()) point = venus.group(1) + " " + venus.group(2);
        assertTrue(point != null, "the atlas draws Venus's name beside its dot");
        GameSession.play("!click " + point);
        ScreenInput.click("Engage pod autopilot");
        assertTrue(GalaxyNavigationService.active(player()));
    }

    @Test
    void theAutopilotNeedsAPodAndOneRouteAtATime() {
        // Without a pod, the engage request is refused with this message.
        assertTrue(engage(CanonicalSolarSystem.MARS_ID).contains("Board a space pod to engage autopilot."));
        board();
        engage(CanonicalSolarSystem.MARS_ID);
        assertTrue(GalaxyNavigationService.active(player()));
        // While the Mars route is active, a Namek request is refused until the current route is
        // disengaged.
        assertTrue(engage(CanonicalSolarSystem.NAMEK_ID).contains("Disengage the current route first."));
        // A cancel request carries no body, so 0 is passed.
        DeepSpaceNetwork.galaxyRequest(GalaxyRequestPacket.CANCEL, 0L);
        assertTrue(GameSession.play("").contains("Autopilot disengaged"));
        assertFalse(GalaxyNavigationService.active(player()));
    }

    @Test
    void beerussPlanetIsOffTheMapUntilTheDivineVisitorsUnlockIt() {
        board();
        assertTrue(engage(CanonicalSolarSystem.BEERUS_ID).contains("That destination is unavailable."));
        assertFalse(GalaxyNavigationService.active(player()));
        assertTrue(GameSession.play("/noea test unlock beerus_planet").contains("Beerus's Planet has been added to your Space Pod."));
        engage(CanonicalSolarSystem.BEERUS_ID);
        assertTrue(GalaxyNavigationService.active(player()));
    }

    @Test
    void earthAndItsMoonStayLockedUntilTheFriezaSaga() {
        board();
        assertTrue(engage(DeepSpaceTravel.HOME_MOON_ID).contains("That destination is unavailable."));
        assertFalse(GalaxyNavigationService.active(player()));
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player()).orElse(null);
        // Completing quest 16 of the Frieza saga unlocks Earth's moon; `finally` removes it from
        // the completed quests so later tests find it locked.
        String friezaFinale = PlayerQuestData.sagaQuestKey("frieza_saga", 16);
        stats.getPlayerQuestData().completeQuest(friezaFinale);
        try {
            engage(DeepSpaceTravel.HOME_MOON_ID);
            assertTrue(GalaxyNavigationService.active(player()));
        } finally {
            stats.getPlayerQuestData().getCompletedQuestIds().remove(friezaFinale);
        }
    }
}
