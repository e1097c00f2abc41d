/*
 * Checks which skills a master offers for the player's race and Noea destroyer rank. Each test
 * spawns a master two blocks beside the shared test player and stores it in the popo field. It
 * then switches the race and reads the lines the skills screen prints. The helper looks the master
 * up by its display name, so it must run only after popo is set. After each test the hook removes
 * the master and the destroyer role, puts back the remembered race, syncs it to the client and
 * closes any open screen.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's master skills screen: Mr. Popo offers Candy Beam to a Majin alone, Beerus Ultra Ego to a Destroyer alone. */
class MasterSkillsOfferingTest {
    /**
     * JUnit makes a new instance for each test, so these fields are read before that test changes
     * anything.
     */
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    /**
     * Holds the race from before the test, which leave() writes back.
     */
    private final String race = stats.getCharacter().getRace();
    private MastersEntity popo;

    @AfterEach
    void leave() {
        // The field stays null when a test fails before its master is created, and the guard keeps
        // cleanup from throwing then.
        if (popo != null) popo.m_146870_();
        // The Beerus test appoints Tester as destroyer, so the role is dropped here to keep later
        // tests unranked.
        DestroyerRoleTest.removeFromTheOffice(player);
        stats.getCharacter().setRace(race);
        // The restored race is sent to the client as well, so client-side screens see the same
        // race the server holds.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        ScreenInput.close();
    }

    private List<String> popoSkillsAs(String race) {
        // The race change is synced, and any earlier screen is closed, so the click below reads a
        // screen opened for this race.
        stats.getCharacter().setRace(race);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        ScreenInput.close();
        GameSession.play("!look " + popo.m_5446_().getString());
        GameSession.play("!interact");
        // Returns the lines printed by clicking the skills entry of the master's dialogue.
        return ScreenInput.click("gui.dragonminez.dialogue.skills");
    }

    @Test
    void candyBeamIsOfferedToAMajinOnly() {
        popo = MainEntities.MASTER_POPO.get().m_20615_(player.m_284548_());
        popo.setMasterName("popo");
        popo.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(popo);
        assertTrue(popoSkillsAs("majin").stream().anyMatch(line -> line.contains("[skill.dragonminez.candy_beam]")));
        List<String> saiyan = popoSkillsAs("saiyan");
        // This first checks that the skills screen really opened, so the missing Candy Beam below
        // cannot come from a screen that never appeared.
        assertTrue(saiyan.stream().anyMatch(line -> line.startsWith("[screen] MastersSkillsScreen")), saiyan.toString());
        assertFalse(saiyan.stream().anyMatch(line -> line.contains("[skill.dragonminez.candy_beam]")), saiyan.toString());
    }

    @Test
    void ultraEgoIsOfferedByBeerusToADestroyerOnly() {
        popo = MainEntities.MASTER_BEERUS.get().m_20615_(player.m_284548_());
        popo.setMasterName("beerus");
        popo.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(popo);
        // This keeps the test's starting race, so only the destroyer rank differs between this
        // call and the one after appointment.
        List<String> unranked = popoSkillsAs(race);
        assertTrue(unranked.stream().anyMatch(line -> line.contains("[skill.dragonminez.hakai]")), unranked.toString());
        assertFalse(unranked.stream().anyMatch(line -> line.contains("[skill.dragonminez.ultraego]")), unranked.toString());
        // The player is made an apprentice and then appointed, in this order, before the second
        // look at Beerus's skills.
        GameSession.play("/noea v095 destroyer apprentice Tester");
        GameSession.play("/noea v095 destroyer appoint Tester");
        List<String> destroyer = popoSkillsAs(race);
        assertTrue(destroyer.stream().anyMatch(line -> line.contains("[skill.dragonminez.ultraego]")), destroyer.toString());
    }
}
