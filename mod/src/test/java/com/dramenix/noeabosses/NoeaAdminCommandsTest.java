/*
 * Runs each /noea admin subcommand as the session player and matches the chat lines it returns. It
 * then reads back the state the command should have changed. Most tests first put state in place
 * directly through V090Data, entity tags, a saga's persistent data or a config override file. Some
 * tests need commands in a set order, such as a reset warning before its confirmation or an
 * inspect before a repair.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

class NoeaAdminCommandsTest {
    /**
     * Looked up on every call from the shared session rather than stored.
     */
    private static ServerPlayer player() {
        return GameSession.get().player();
    }

    @Test
    void aSourceWithoutOperatorRightsCannotUseAdminCommands() {
        boolean before = FlyClashSettings.allowVanillaMobCounters();
        // The command goes through a source derived from the player with level argument 0. It asks
        // for the opposite of the current setting, so a success would show as a changed value.
        int result = GameSession.get().server().m_129892_()
                .m_230957_(player().m_20203_().m_81325_(0), "/noea fly_clash vanilla_mobs " + (before ? "off" : "on"));
        // Drains the queued messages so the refusal text does not show up in a later command's
        // output.
        player().takeMessages();
        // A result of 0 and an unchanged setting together show the command was refused.
        assertEquals(0, result);
        assertEquals(before, FlyClashSettings.allowVanillaMobCounters());
    }

    @Test
    void cheatListsTheCheatsAndSwitchesGrabs() {
        // With no arguments, cheat only lists the cheats it can switch.
        assertEquals(List.of("Noea cheats: grab <on|off>, realistic_mode <on|off>"), GameSession.play("/noea cheat"));
        GameSession.play("/noea cheat grab on");
        assertTrue(ExperimentalFeatures.grabs(player()));
        GameSession.play("/noea cheat grab off");
        assertFalse(ExperimentalFeatures.grabs(player()));
    }

    @Test
    void realismProgressionOffLeavesTheMultipliersAndReports() {
        // Progression is switched on first so that turning it off is a real change.
        RealisticModeSavedData.get(player().m_284548_()).setProgression(true);
        List<String> shown = GameSession.play("/noea realism progression off");
        assertFalse(RealisticProgression.enabled(GameSession.get().server()));
        assertTrue(shown.get(0).startsWith("Realism: multipliers OFF, progression OFF."), shown.toString());
        assertEquals(List.of("Noea realistic form multipliers are OFF."), GameSession.play("/noea cheat realistic_mode"));
    }

    /** The command runs on the integrated server, which reads its own forms, not the client's synced copies of them. */
    @Test
    void realismOffSyncsTheServersRestoredFormsToTheClient() {
        // The forms are turned into JSON so their full contents can be compared by string
        // equality.
        String before = new Gson().toJson(ConfigManager.getAllForms());
        GameSession.play("/noea realism on");
        // Realism on must change the server's forms, and off must restore them to exactly the
        // first snapshot.
        assertNotEquals(before, new Gson().toJson(ConfigManager.getAllForms()));
        GameSession.play("/noea realism off");
        assertEquals(before, new Gson().toJson(ConfigManager.getAllForms()));
    }

    @Test
    void resetRefusesAnUnwarnedConfirmationThenWarnsAndResets() {
        // A confirmation without the warning first is refused. The warning below must come before
        // the yes that resets.
        assertEquals(List.of("Reset confirmation expired. Run /noea reset first."), GameSession.play("/noea reset yes"));
        assertTrue(GameSession.play("/noea reset").get(0).startsWith("WARNING: /noea reset yes replaces Noea-owned forms"));
        List<String> shown = GameSession.play("/noea reset yes");
        // Only the prefix and suffix are matched, as the number of files reset sits in between.
        assertTrue(shown.get(0).startsWith("Reset ") && shown.get(0).endsWith(" Noea-managed DMZ files plus Noea gameplay settings and wishes. Restart required."), shown.toString());
    }

    @Test
    void immortalityRevokeCountsOnlyThePlayersThatHeldIt() {
        // The player is given the tag so that exactly one of the one selected players holds it.
        player().m_20049_(DivineImmortalityEvents.IMMORTAL_TAG);
        List<String> shown = GameSession.play("/noea immortality revoke Tester");
        assertTrue(shown.contains("Your immortality wish has been revoked."), shown.toString());
        assertTrue(shown.contains("Revoked immortality for 1 of 1 selected player(s)."), shown.toString());
        assertFalse(player().m_19880_().contains(DivineImmortalityEvents.IMMORTAL_TAG));
        // Without a name the command still selects one player, the sender, who no longer holds the
        // tag after the revoke above, hence 0 of 1.
        assertEquals(List.of("Revoked immortality for 0 of 1 selected player(s)."), GameSession.play("/noea immortality revoke"));
    }

    @Test
    void aBrokenSupporterOverrideKeepsTheLoadedList() throws Exception {
        Path override = PatreonSupporters.overridePath();
        Files.createDirectories(override.getParent());
        // An override with schemaVersion "2" is written so the reload meets a version other than
        // 1.
        Files.writeString(override, "{\"schemaVersion\": \"2\"}", StandardCharsets.UTF_8);
        try {
            assertEquals(List.of("Patreon credits were not changed. Check config/noeabosses/patreon-supporters.json: schemaVersion must be 1"),
                    GameSession.play("/noea patreon reload"));
            // The list loaded before the broken override still shows, so a failed reload keeps it.
            assertTrue(GameSession.play("/noea patreon").contains("Page 1/1"));
        } finally {
            // The override is deleted even when an assertion fails, so later reloads read no
            // override.
            Files.deleteIfExists(override);
        }
        // With the override gone, the reload reports the list with zero supporters.
        assertEquals(List.of("Patreon credits reloaded: 0 supporters."), GameSession.play("/noea patreon reload"));
    }

    @Test
    void wishUnfuseEndsAPermanentPotaraBond() {
        // This first runs with no bond saved, then saves a permanent Potara bond with Whis as
        // master and runs the command again.
        assertEquals(List.of("No permanent Potara bond was found."), GameSession.play("/noea fusion wish_unfuse Tester"));
        V090Data data = V090Data.getOrMigrate(player());
        data.fusionRecovery = true;
        data.fusionPermanent = true;
        data.activeFusionMaster = "whis";
        V090Data.save(player(), data);
        List<String> shown = GameSession.play("/noea fusion wish_unfuse Tester");
        assertTrue(shown.contains("The Dragon separated the permanent Potara fusion and restored your original body."), shown.toString());
        V090Data after = V090Data.getOrMigrate(player());
        // Both the permanent and recovery flags must be cleared, and the master name emptied.
        assertFalse(after.fusionPermanent || after.fusionRecovery);
        assertEquals("", after.activeFusionMaster);
    }

    @Test
    void fusionRecoveryReportsWhenNothingIsPending() {
        List<String> shown = GameSession.play("/noea recovery fusion Tester");
        assertTrue(shown.get(0).startsWith("No pending recoverable snapshot for Tester."), shown.toString());
    }

    @Test
    void majinAndroidRecoveryInventsNothingWithoutOwnership() {
        V090Data data = V090Data.getOrMigrate(player());
        // Ownership is switched off first so the recovery has nothing to restore.
        data.majinAndroidUnlocked = false;
        V090Data.save(player(), data);
        assertEquals(List.of("Tester: No changes. No saved Majin DNA wish ownership; no entitlement or mastery invented."),
                GameSession.play("/noea recover majin_android Tester"));
    }

    @Test
    void sagaRepairInspectsThenRestoresALegacyOverwriteOnce() {
        ServerLevel level = player().m_284548_();
        DBSagasEntity saga = MainEntities.SAGA_A19.get().m_20615_(level);
        // The saga is spawned six blocks from the player. Its persistent data records the quest
        // key, difficulty and base stats, while its live attributes and ki blast are set far above
        // them.
        saga.m_6034_(player().m_20185_() + 6, player().m_20186_(), player().m_20189_());
        level.m_7967_(saga);
        saga.getPersistentData().m_128359_("dmz_quest_key", "saga_test:1");
        saga.getPersistentData().m_128359_("dmz_difficulty", "hard");
        saga.getPersistentData().m_128347_("dmz_quest_hp", 1000.0);
        saga.getPersistentData().m_128347_("dmz_quest_melee", 50.0);
        saga.getPersistentData().m_128347_("dmz_quest_ki", 40.0);
        saga.m_21051_(Attributes.f_22276_).m_22100_(77000.0);
        saga.m_21051_(Attributes.f_22281_).m_22100_(3000.0);
        saga.setKiBlastDamage(2720.0F);
        String id = saga.m_20148_().toString();
        List<String> inspected = GameSession.play("/noea saga_repair inspect " + id);
        // Inspect only reports the planned change, and the live HP stays at 77000.
        assertTrue(inspected.get(0).contains("Would restore saga_test:1 HP 77000.0 -> "), inspected.toString());
        assertEquals(77000.0, saga.m_21172_(Attributes.f_22276_));
        GameSession.play("/noea saga_repair repair " + id);
        Difficulty hard = Difficulty.fromName("hard");
        // Repair sets HP from the stored base times the hard multiplier, for example 1000 ×
        // hpMultiplier. Ki blast damage becomes 40 × damageMultiplier.
        assertEquals(1000.0 * hard.hpMultiplier(), saga.m_21172_(Attributes.f_22276_));
        assertEquals(40.0 * hard.damageMultiplier(), saga.getKiBlastDamage(), 0.001);
        // A second repair finds the saga already reconciled and changes nothing.
        assertTrue(GameSession.play("/noea saga_repair repair " + id).get(0).endsWith("Already reconciled; unchanged."));
        saga.m_146870_();
    }

    @Test
    void v095ValidatesAndMigratesThePlayer() {
        // Validation, migration of Tester and the report are each checked by a fixed line or
        // prefix.
        assertEquals(List.of("v0.95 validation PASSED."), GameSession.play("/noea v095 validate"));
        assertTrue(GameSession.play("/noea v095 migrate Tester").get(0).startsWith("Tester migration is complete at schema 2;"));
        assertTrue(GameSession.play("/noea v095").contains("Noea alpha.8 foundation report:"));
    }
}
