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
        boolean created = stats.getStatus().isHasCreatedCharacter();
        stats.getStatus().setHasCreatedCharacter(true);
        GameSession.get().join("Bob");
        try {
            ServerPlayer bob = GameSession.get().server().m_6846_().m_11255_("Bob");
            GameSession.play("@Bob !click saiyan");
            GameSession.play("@Bob !click Confirm");
            GameSession.play("/dmzparty invite Bob");
            assertTrue(GameSession.play("@Bob /dmzparty accept").contains("[Bob] Bob joined Tester's party."));
            assertTrue(PartyManager.areInSameParty(player, bob));

            GameSession.play("/noearaid");
            ScreenInput.click("Create Standard raid");
            GameSession.play("@Bob /noearaid");
            GameSession.play("@Bob !click Join Tester • Broly • Standard • 1/8");
            GameSession.play("/noearaid");
            ScreenInput.click("Start raid • lock party");
            Raid raid = RaidSavedData.get(player.f_8924_).getRaids().stream().filter(each -> !each.isFinished()).findFirst().orElseThrow();
            assertEquals(Set.of(player.m_20148_(), bob.m_20148_()), Set.copyOf(raid.getParticipants()));
            GameSession.play("/noearaid leave");
            GameSession.play("@Bob /noearaid leave");

            GameSession.play("/summon dragonminez:master_goku ~3 ~ ~");
            for (String line : List.of("!look dragonminez:master_goku", "!interact", "!click Noea Services [Alt+N]", "!click Spar", "!click Start Spar")) {
                GameSession.play("@Bob " + line);
            }
            assertTrue(SparringMatchService.isPlayerBusyForFeature(bob.m_20148_()));
            assertTrue(GameSession.play("/dmztournament signup world").contains(
                    "Bob must finish or leave their Noea exhibition or sparring match before the party enters this Dragon Mine Z activity."));
        } finally {
            GameSession.play("/dmzparty leave");
            GameSession.get().leave("Bob");
            GameSession.play("/kill @e[type=dragonminez:master_goku]");
            stats.getStatus().setHasCreatedCharacter(created);
            ScreenInput.close();
        }
    }
}
