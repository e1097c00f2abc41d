/*
 * Opens DragonMineZ's form wheel for various races and learned forms and checks what the wheel's
 * screen lists. Race, Gamma data and inventory are captured when the instance is built, before the
 * test runs, and restore writes them back. Tests that change quests or skills also snapshot the
 * whole stats and load them in their own finally. underUltimate writes an Ultimate form and skill
 * into the config, revalidates, reads the wheel, and puts the files and unlearned skills back.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.quest.PlayerQuestData;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's form wheel with the mod's forms: Gamma heads a human's other forms once unlocked; a Saiyan's learned Beast sits under the Ultimate stack form, or among its other forms without it; a group head's own form stays selectable. */
class FormsRadialTest {
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    /**
     * Read at construction, before a test changes it, so restore can set it back.
     */
    private final String race = stats.getCharacter().getRace();
    private final GammaData gamma = GammaData.getOrMigrate(player);
    private final List<ItemStack> inventory = HeldItem.remember();

    @AfterEach
    void restore() {
        GammaData.save(player, gamma);
        GammaNetwork.sync(player, gamma, false);
        HeldItem.restore(inventory);
        stats.getCharacter().setRace(race);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        ScreenInput.close();
    }

    @Test
    void gammaLeadsAnUnlockedHumansOtherForms() {
        stats.getCharacter().setRace("human");
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        GammaData unlocked = GammaData.getOrMigrate(player);
        // Marks Gamma unlocked and syncs it, so the client wheel knows before it is opened.
        unlocked.gammaUnlocked = true;
        GammaData.save(player, unlocked);
        GammaNetwork.sync(player, unlocked, false);
        ScreenInput.close();
        ScreenInput.press(KeyBinds.FORM_RADIAL);
        List<String> shown = ScreenInput.click("dmz.radial.moreforms");
        String screen = shown.stream().filter(line -> line.startsWith("[screen] RadialMenuScreen")).findFirst().orElse(shown.toString());
        // The line right after the screen header must be Gamma's label alone, so Gamma heads the
        // list.
        assertEquals("[dmz.form.androidforms.gamma]", screen.split("\n")[1].trim(), screen);
    }

    @Test
    void aSaiyansLearnedBeastSitsUnderTheUltimateStackForm() throws IOException {
        stats.getCharacter().setRace("saiyan");
        // Ultimate comes first and Beast sits under it on the same page.
        assertEquals("[dmz.form.ultimate.ultimate] [dmz.form.beastforms.beast]", underUltimate(stats));
    }

    @Test
    void aSaiyansLearnedBeastStaysOnTheWheelWithoutTheUltimateForm() {
        // This test changes quests and skills, which restore does not cover, so the whole stats
        // are put back in finally.
        CompoundTag before = stats.save();
        try {
            stats.getCharacter().setRace("saiyan");
            stats.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey("buu_saga", 35));
            stats.getSkills().setSkillLevel("beastforms", 1);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ScreenInput.close();
            ScreenInput.press(KeyBinds.FORM_RADIAL);
            List<String> shown = ScreenInput.click("dmz.radial.moreforms");
            // Beast must be listed exactly once on the more-forms page.
            assertEquals(1, shown.stream().filter(line -> line.contains("[dmz.form.beastforms.beast]")).count(), shown.toString());
        } finally {
            stats.load(before);
        }
    }

    @Test
    void superSaiyanGodIsPickedOnTheWheelOnceBlueIsBought() {
        CompoundTag before = stats.save();
        try {
            stats.getCharacter().setRace("saiyan");
            stats.getPlayerQuestData().completeQuest(PlayerQuestData.sagaQuestKey("buu_saga", 35));
            stats.getSkills().removeSkill("godforms");
            stats.getSkills().setSkillLevel("godforms", 2);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ScreenInput.close();
            ScreenInput.press(KeyBinds.FORM_RADIAL);
            ScreenInput.click("dmz.radial.moreforms");
            // God is clicked twice. Afterwards the selection must be God in both characters
            // checked below.
            ScreenInput.click("dmz.form.godforms.supersaiyangod");
            ScreenInput.click("dmz.form.godforms.supersaiyangod");
            // The client player's character, read alongside the server's to show the selection
            // reached both sides.
            Character client = StatsProvider.get(StatsCapability.INSTANCE, GameSession.get().minecraft().f_91074_).map(StatsData::getCharacter).orElseThrow();
            for (Character character : List.of(client, stats.getCharacter())) {
                assertEquals("godforms/supersaiyangod", character.getSelectedFormGroup() + "/" + character.getSelectedForm());
            }
        } finally {
            stats.load(before);
        }
    }

    /**
     * What the form wheel shows under the Ultimate stack form once the player learned it and Beast. DragonMineZ's own Ultimate form and
     * skill stand in its config as a server's config holds them (the stand-in's default catalogs hold neither); all is put back after.
     */
    static String underUltimate(StatsData stats) throws IOException {
        ServerPlayer player = GameSession.get().player();
        Path ultimate = ConfigManager.root().resolve("forms/ultimate.json");
        Path skills = ConfigManager.root().resolve("skills.json");
        // Original skills catalog text, written back in finally.
        String catalog = Files.readString(skills);
        // Records which skills were already held, so finally removes only those added here.
        boolean ultimateLearned = stats.getSkills().hasSkill("ultimate"), beastLearned = stats.getSkills().hasSkill("beastforms");
        try {
            Files.writeString(ultimate, "{\"forms\": {\"ultimate\": {\"name\": \"ultimate\", \"unlockOnSkillLevel\": 1}}}");
            // Inserts an ultimate entry for Saiyans at the start of the catalog's "skills" object.
            // The brace is escaped because replaceFirst takes a regex.
            Files.writeString(skills, catalog.replaceFirst("\"skills\": \\{", "\"skills\": {\"ultimate\": {\"costs\": [-1], \"allowedRaces\": [\"saiyan\"]},"));
            GameSession.play("/noea v095 validate");
            stats.getSkills().setSkillLevel("ultimate", 1);
            stats.getSkills().setSkillLevel("beastforms", 1);
            NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            ScreenInput.close();
            ScreenInput.press(KeyBinds.FORM_RADIAL);
            ScreenInput.click("dmz.radial.stackforms");
            List<String> shown = ScreenInput.click("dmz.form.ultimate.ultimate");
            String screen = shown.stream().filter(line -> line.startsWith("[screen] RadialMenuScreen")).findFirst().orElse(shown.toString());
            // Drops the screen header line and joins the trimmed label lines with spaces, for
            // example "[dmz.form.ultimate.ultimate] [dmz.form.beastforms.beast]".
            return String.join(" ", screen.lines().skip(1).map(String::trim).toList());
        } finally {
            Files.deleteIfExists(ultimate);
            Files.writeString(skills, catalog);
            GameSession.play("/noea v095 validate");
            if (!ultimateLearned) stats.getSkills().removeSkill("ultimate");
            if (!beastLearned) stats.getSkills().removeSkill("beastforms");
        }
    }
}
