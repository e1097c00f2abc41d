/*
 * Tests that a party made with `/dmzparty` between the console's player and a joined Krillin acts
 * as one group. The test checks the party is formed, then has the player create a standard raid,
 * Krillin join it, and the player start it with the party locked. Both must then be the raid's
 * only participants, after which both leave the raid. Krillin then starts a spar with a master
 * through his own client, and the tournament signup for the party is refused with his name. The
 * `finally` block leaves the party, removes Krillin and the master, and restores the player's
 * created-character flag.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.quest.PartyManager;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.world.raid.RaidSavedData;
import com.dragonminez.server.world.raid.Raid;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;

/** A party formed with /dmzparty by the console's player and a joined player: it enters a raid together, and a member sparring keeps it out of DragonMineZ's activities. */
class SecondPlayerPartyTest {
    @Test
    void aPartyEntersARaidTogetherAndAMemberInASparKeepsItOut() {
        ServerPlayer player = GameSession.get().player();
        StatsData stats = BodySwapService.stats(player);
        // The flag is remembered and restored in `finally`, since the test sets it true so the
        // player can use the party and raid commands.
        boolean created = stats.getStatus().isHasCreatedCharacter();
        stats.getStatus().setHasCreatedCharacter(true);
        GameSession.get().join("Krillin");
        try {
            ServerPlayer krillin = GameSession.createSaiyan("Krillin");
            GameSession.play("/tp Krillin ~2 ~ ~");
            GameSession.play("/dmzparty invite Krillin");
            assertTrue(GameSession.play("@Krillin /dmzparty accept").contains("[Krillin] Krillin joined Tester's party."));
            assertTrue(PartyManager.areInSameParty(player, krillin));

            GameSession.play("/noearaid");
            ScreenInput.click("Create Standard raid");
            GameSession.play("@Krillin /noearaid");
            // Krillin joins through the raid listing, whose label names the host, the boss, the
            // mode and one of eight places taken.
            GameSession.play("@Krillin !click Join Tester • Broly • Standard • 1/8");
            GameSession.play("/noearaid");
            ScreenInput.click("Start raid • lock party");
            // Takes the first raid not yet finished from the server's saved raids; if none exists
            // the test fails here.
            Raid raid = RaidSavedData.get(player.f_8924_).getRaids().stream().filter(each -> !each.isFinished()).findFirst().orElseThrow();
            // Comparing sets ignores participant order, and the raid must hold exactly the two
            // party members.
            assertEquals(Set.of(player.m_20148_(), krillin.m_20148_()), Set.copyOf(raid.getParticipants()));
            GameSession.play("/noearaid leave");
            GameSession.play("@Krillin /noearaid leave");

            GameSession.play("/summon dragonminez:master_goku ~3 ~ ~");
            // Each step runs on Krillin's client, in order: he looks at the master, interacts,
            // opens the services menu and starts a spar.
            for (String line : List.of("!look dragonminez:master_goku", "!interact", "!click Noea Services [Alt+N]", "!click Spar", "!click Start Spar")) {
                GameSession.play("@Krillin " + line);
            }
            assertTrue(SparringMatchService.isPlayerBusyForFeature(krillin.m_20148_()));
            // The signup refusal names Krillin as the member whose match keeps the party out.
            assertTrue(GameSession.play("/dmztournament signup world").contains(
                    "Krillin must finish or leave their Noea exhibition or sparring match before the party enters this Dragon Mine Z activity."));
        } finally {
            GameSession.play("/dmzparty leave");
            GameSession.get().leave("Krillin");
            GameSession.play("/kill @e[type=dragonminez:master_goku]");
            stats.getStatus().setHasCreatedCharacter(created);
            ScreenInput.close();
        }
    }
}
