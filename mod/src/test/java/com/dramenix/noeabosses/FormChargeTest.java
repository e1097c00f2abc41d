/*
 * Drives a Saiyan through DragonMineZ form charging and the instant transform with simulated key
 * presses and wheel clicks, then reads the resulting form from the server-side stats. Before each
 * test the stats, the persistent data and the awakening profile are recorded, and the form action
 * is selected on the actions wheel. After each test the action key is released, those records are
 * written back and the client is resynced. The Super Saiyan grades exist only inside
 * withSuperSaiyanGrades, and the God-form helpers depend on superForms syncing the client after
 * each skill change.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's form charge: a Saiyan holds the action key with the form action selected on the actions wheel, and a full charge takes the next form, or the form selected on the form wheel from another group, through the mod's awakening rules, as the actions wheel's instant transform does. */
class FormChargeTest {
    /**
     * Key text appended to the '!keydown' and '!keyup' session commands that hold and release the
     * action key.
     */
    private static final String POWER_KEY = KeyBinds.ACTION.m_90860_();
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    private CompoundTag before;
    private CompoundTag data;
    private CompoundTag awakening;

    @BeforeEach
    void becomeASaiyanWithTheFormAction() {
        // Whole-stats snapshot, loaded back in restore so race, skills, quests and form choices
        // set by a test do not leak into the next one.
        before = stats.save();
        data = player.getPersistentData().m_6426_();
        awakening = SaiyanAwakeningService.profile(player, stats).m_6426_();
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getCharacter().setRace("saiyan");
        // Syncs so the client's wheels see the Saiyan race before they are opened below.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        // Closes any leftover screen so the key press opens the actions wheel from nothing.
        ScreenInput.close();
        ScreenInput.press(KeyBinds.ACTION_RADIAL);
        ScreenInput.click("dmz.radial.actions");
        // This mode makes holding the action key charge a form. Tests that only press the key rely
        // on it.
        ScreenInput.click("dmz.radial.action_mode.form");
    }

    @AfterEach
    void restore() {
        // Releases the key before anything else, so a test that failed while holding it does not
        // leave it held.
        GameSession.play("!keyup " + POWER_KEY);
        stats.load(before);
        GameSession.putBackPersistentData(data);
        // Writes the recorded awakening entries back into the live profile.
        SaiyanAwakeningService.profile(player, stats).m_128391_(awakening);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        ScreenInput.close();
    }

    /** DragonMineZ's Super Saiyan grades stand in a server's config as it holds them (the stand-in's default forms have none); they are taken away after. */
    private static void withSuperSaiyanGrades(Runnable test) throws IOException {
        // Config file of the extra form group. It is deleted in finally whether the test passes or
        // throws.
        Path grades = ConfigManager.root().resolve("races/saiyan/forms/ssgrades.json");
        try {
            // Two grades: supersaiyan unlocks at superforms level 1 and supersaiyan2 at level 2,
            // so superForms(1) offers only the first and superForms(2) offers both.
            Files.writeString(grades, "{\"groupName\": \"ssgrades\", \"formType\": \"superforms\", \"forms\": {\"supersaiyan\": {\"name\": \"supersaiyan\", \"unlockOnSkillLevel\": 1}, \"supersaiyan2\": {\"name\": \"supersaiyan2\", \"unlockOnSkillLevel\": 2}}}");
            // Revalidates so the new group is loaded. It runs again after the file is deleted so
            // later tests see the default forms.
            GameSession.play("/noea v095 validate");
            test.run();
        } finally {
            Files.deleteIfExists(grades);
            GameSession.play("/noea v095 validate");
        }
    }

    /** A Saiyan past the Buu saga, with Super Saiyan and the God forms up to that level bought, in Super Saiyan God, the Blue requirements on. */
    private void inGodWithGodForms(int level) {
        GameSession.play("/noea traits blue_requirements on");
        // Completing Buu saga quest 35 is what "past the Buu saga" means here.
        stats.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey("buu_saga", 35));
        // Removing the skill first makes the level exactly the one given, whatever the player held
        // before.
        stats.getSkills().removeSkill("godforms");
        stats.getSkills().setSkillLevel("godforms", level);
        // superForms also sends the stats sync, so the God-forms level set above reaches the
        // client too.
        superForms(1);
        stats.getCharacter().setActiveForm("godforms", "supersaiyangod");
    }

    private void superForms(int level) {
        stats.getSkills().removeSkill("superforms");
        stats.getSkills().setSkillLevel("superforms", level);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
    }

    /**
     * Opens the form wheel on the superforms page and clicks each label in the order given, each
     * on the wheel the previous click left shown.
     */
    private static void selectOnTheFormWheel(String... labels) {
        ScreenInput.press(KeyBinds.FORM_RADIAL);
        ScreenInput.click("dmz.radial.superforms");
        for (String label : labels) ScreenInput.click(label);
    }

    /**
     * Returns the lines shown by clicking the action, so tests can look for awakening messages.
     */
    private static List<String> onTheActionsWheel(String label) {
        ScreenInput.press(KeyBinds.ACTION_RADIAL);
        ScreenInput.click("dmz.radial.actions");
        return ScreenInput.click(label);
    }

    /**
     * Joins group and form with a slash, for example "godforms/supersaiyanblue", so one assert
     * checks both.
     */
    private String activeForm() {
        return stats.getCharacter().getActiveFormGroup() + "/" + stats.getCharacter().getActiveForm();
    }

    @Test
    void aFullChargeTakesTheSelectedSuperSaiyan() throws IOException {
        withSuperSaiyanGrades(() -> {
            // Level 1 offers only the first grade. The assert right after the key press shows the
            // charge finished within that one play call.
            superForms(1);
            selectOnTheFormWheel("dmz.form.ssgrades.supersaiyan");
            GameSession.play("!keydown " + POWER_KEY);
            assertEquals("ssgrades/supersaiyan", activeForm());
        });
    }

    @Test
    void superSaiyanChargedFromGodAwakensBlueAndTheDescendStepsBackToGod() throws IOException {
        withSuperSaiyanGrades(() -> {
            // God forms at level 2 allow Blue but not Blue Evolved.
            inGodWithGodForms(2);
            selectOnTheFormWheel("dmz.form.ssgrades.supersaiyan");
            List<String> shown = GameSession.play("!keydown " + POWER_KEY);
            assertTrue(shown.contains("You combined Super Saiyan with God Ki: Super Saiyan Blue awakened!"), shown.toString());
            assertEquals("godforms/supersaiyanblue", activeForm());
            // The key is let go before the descend, so the descend is checked without a charge
            // still held.
            GameSession.play("!keyup " + POWER_KEY);
            onTheActionsWheel("dmz.radial.action.descend");
            assertEquals("godforms/supersaiyangod", activeForm());
        });
    }

    @Test
    void theInstantTransformAwakensBlueFromGodThenSuperSaiyan2FromBlueAwakensBlueEvolved() throws IOException {
        withSuperSaiyanGrades(() -> {
            // Level 3 is needed here because the second transform awakens Blue Evolved.
            inGodWithGodForms(3);
            selectOnTheFormWheel("dmz.form.ssgrades.supersaiyan");
            List<String> shown = onTheActionsWheel("dmz.radial.action.instant_transform");
            assertTrue(shown.contains("You combined Super Saiyan with God Ki: Super Saiyan Blue awakened!"), shown.toString());
            assertEquals("godforms/supersaiyanblue", activeForm());
            // Raising superforms to 2 makes supersaiyan2 selectable, reached below by clicking
            // supersaiyan and then supersaiyan2.
            superForms(2);
            selectOnTheFormWheel("dmz.form.ssgrades.supersaiyan", "dmz.form.ssgrades.supersaiyan2");
            shown = onTheActionsWheel("dmz.radial.action.instant_transform");
            assertTrue(shown.contains("You combined Super Saiyan 2 with God Ki: Blue Evolved awakened!"), shown.toString());
            assertEquals("godforms/supersaiyanblueevolved", activeForm());
        });
    }

    @Test
    void chargingTowardBlueBeforeItsAwakeningHintsAndStaysInGod() {
        inGodWithGodForms(2);
        Character character = stats.getCharacter();
        // Targets God itself, the form already active, instead of Super Saiyan. This is the wrong
        // way toward Blue, so only a hint appears.
        character.setSelectedFormGroup("godforms");
        character.setSelectedForm("supersaiyangod");
        List<String> shown = GameSession.play("!keydown " + POWER_KEY);
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[action bar] Select SSJ while in Super Saiyan God and transform to awaken Blue.")), shown.toString());
        assertEquals("supersaiyangod", character.getActiveForm());
        // A charge of 0 shows the refused charge was reset rather than left part-filled.
        assertEquals(0, stats.getResources().getActionCharge());
    }
}
