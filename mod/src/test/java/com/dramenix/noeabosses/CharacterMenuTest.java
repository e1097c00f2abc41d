/*
 * Sets fields in the player's V090 data, or the race, on the server, syncs them to the client and
 * opens DragonMineZ's menus by key. The stats screen must show a fusion's name, the skills menu
 * must list exactly one created form, and the utility menu's more-forms radial must show the
 * created form's name. remember records the V090 data and the race; restore saves, syncs and
 * resends them, then closes any open screen.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's menus as the mod shapes them: a fusion's name on the stats screen, a created form owned in the skills menu and named in the utility menu. */
class CharacterMenuTest {
    private final ServerPlayer player = GameSession.get().player();
    /**
     * Taken when the instance is built, so every test edits the same stats object that restore
     * later resets.
     */
    private final StatsData stats = BodySwapService.stats(player);
    private V090Data before;
    private String race;

    @BeforeEach
    void remember() {
        before = V090Data.getOrMigrate(player);
        race = stats.getCharacter().getRace();
        ScreenInput.close();
    }

    @AfterEach
    void restore() {
        V090Data.save(player, before);
        V090Network.sync(player, before);
        stats.getCharacter().setRace(race);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        ScreenInput.close();
    }

    @Test
    void theStatsScreenNamesTheFusion() {
        V090Data data = V090Data.getOrMigrate(player);
        // With fusion recovery on, the stats screen shows the display name as "[Gogeta]
        // (inactive)".
        data.fusionRecovery = true;
        data.fusionDisplayName = "Gogeta";
        V090Data.save(player, data);
        V090Network.sync(player, data);
        List<String> shown = ScreenInput.press(KeyBinds.MENU);
        assertTrue(shown.stream().anyMatch(line -> line.contains("[Gogeta] (inactive)")), shown.toString());
    }

    @Test
    void theSkillsMenuShowsTheCreatedFormOwned() {
        stats.getCharacter().setRace("human");
        // The race is set to human and synced before the V090 flag, so the client menu builds from
        // human forms.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        V090Data data = V090Data.getOrMigrate(player);
        data.customFormCreated = true;
        V090Data.save(player, data);
        V090Network.sync(player, data);
        ScreenInput.press(KeyBinds.MENU);
        List<String> shown = ScreenInput.click("gui.dragonminez.skills");
        String screen = shown.stream().filter(line -> line.startsWith("[screen] SkillsMenuScreen")).findFirst().orElse(shown.toString());
        // The entry must end a line or the whole screen text, so a longer key such as createdform2
        // cannot count as a match.
        assertTrue(screen.contains("[dmz.form.createdforms.createdform]\n") || screen.endsWith("[dmz.form.createdforms.createdform]"), screen);
        // Only the first created form counts as owned.
        assertFalse(screen.contains("createdform2"), screen);
    }

    @Test
    void theUtilityMenuNamesTheCreatedForm() {
        stats.getCharacter().setRace("human");
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        V090Data data = V090Data.getOrMigrate(player);
        data.customFormCreated = true;
        data.customFormName = "Crimson Surge";
        V090Data.save(player, data);
        V090Network.sync(player, data);
        // The utility menu opens on its radial; clicking more forms must reveal the custom name.
        ScreenInput.press(KeyBinds.UTILITY_MENU);
        List<String> shown = ScreenInput.click("dmz.radial.moreforms");
        assertTrue(shown.stream().anyMatch(line -> line.contains("[Crimson Surge]")), shown.toString());
    }
}
