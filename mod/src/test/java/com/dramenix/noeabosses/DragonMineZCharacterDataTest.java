/*
 * Drives a live game session through DragonMineZ requests and screens to check how a character's
 * saved data is guarded. A created character keeps its gender except while a re-customise wish
 * edit is open. Technique data holding a value this build cannot read blocks new techniques and is
 * saved back unchanged. The loaded race list must end with the added races. Every test changes the
 * one session player's StatsData; setup snapshots it and teardown reloads it, so tests may change
 * stats freely.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.network.C2S.StatsSyncC2S;
import com.dragonminez.common.network.C2S.UpdateCharacterC2S;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.techniques.TechniqueData;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** A DragonMineZ character's own data as the mod's mixins guard it: appearance edits after a wish, saved techniques, the races its installers add. */
class DragonMineZCharacterDataTest {
    /**
     * Read once per test instance from the shared session, so every test here acts on this one
     * player and its stats object.
     */
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    /**
     * Snapshot of the stats tag taken before each test and reloaded after it.
     */
    private CompoundTag before;

    @BeforeEach
    void remember() {
        // Must run before any test changes stats, since restore reloads exactly this tag.
        before = stats.save();
    }

    @AfterEach
    void restore() {
        // Spawned dragons and masters are removed first; only non-player entities within 20 blocks
        // are targeted.
        GameSession.play("/kill @e[distance=..20,type=!player]");
        stats.load(before);
        // Wish cooldowns and an open appearance edit are not part of the stats tag, so reloading
        // it does not undo them; they are cleared one by one.
        WishCooldowns.clearAll(player);
        AppearanceEditSession.finish(player);
        ScreenInput.close();
        GameSession.play("");
    }

    @Test
    void theReCustomiseWishLetsACreatedCharacterChangeGenderUntilTheEditIsDone() {
        // The created flag is what makes the next sync a refused change, so the first assertion
        // tests the lock rather than creation.
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getCharacter().setRace("human");
        stats.getCharacter().setGender("male");
        GameSession.send(new StatsSyncC2S("human", "female"));
        assertEquals("male", stats.getCharacter().getGender(), "a created character keeps its gender");

        // A Shenron is placed in the player's level before the grant request, so the wish has a
        // dragon to come from.
        DragonWishEntity shenron = MainEntities.SHENRON.get().m_20615_(player.m_284548_());
        shenron.m_7678_(player.m_20185_() + 5.0, player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        player.m_284548_().m_7967_(shenron);
        // Granting recustomize opens an edit, and within it the same sync that was refused above
        // now changes the gender.
        GameSession.send(new GrantWishC2S("shenron", "recustomize"));
        GameSession.send(new StatsSyncC2S("human", "female"));
        assertEquals("female", stats.getCharacter().getGender());

        // An update request with an empty tag ends the edit; the later sync back to male must be
        // refused again, which leaves female.
        GameSession.send(new UpdateCharacterC2S(new CompoundTag()));
        GameSession.send(new StatsSyncC2S("human", "male"));
        assertEquals("female", stats.getCharacter().getGender(), "the edit ended with the new looks");
    }

    @Test
    void techniqueDataThisVersionCannotReadBlocksCreatingATechnique() {
        // The id is built from the player's name and the technique name, so the test can look the
        // technique up without reading the screen.
        String id = TechniqueData.generateId(player.m_7755_().getString(), "Test Flash");
        createOnTheScreen("Test Flash", "wave");
        assertTrue(stats.getTechniques().getUnlockedTechniques().containsKey(id));

        CompoundTag saved = stats.save();
        // SelectedSlot is set to 99 in the saved Techniques tag, which this test treats as data
        // the current code cannot read once loaded.
        saved.m_128469_("Techniques").m_128405_("SelectedSlot", 99);
        stats.load(saved);
        List<String> shown = createOnTheScreen("Other Flash", "blast");
        assertTrue(shown.contains("This version cannot safely change the saved technique data. Your data and TP have been kept."), shown.toString());
        assertFalse(stats.getTechniques().getUnlockedTechniques().containsKey(TechniqueData.generateId(player.m_7755_().getString(), "Other Flash")));
        // The 99 must survive a fresh save, so the refused path neither rewrote nor dropped the
        // unknown value.
        assertEquals(99, stats.save().m_128469_("Techniques").m_128451_("SelectedSlot"), "the unreadable data is saved back as it was");
    }

    /** The character menu's techniques menu opens the creator, where the player names the technique and picks its kind. */
    private static List<String> createOnTheScreen(String name, String kind) {
        openTheTechniqueCreator();
        ScreenInput.type("gui.dragonminez.techniques.name: " + name);
        // Returns the lines shown to the player after the create click; callers search them for
        // the refusal text.
        return ScreenInput.click("gui.dragonminez.techniques.create." + kind);
    }

    private static void openTheTechniqueCreator() {
        // Closes any open screen first so the menu key opens the character menu fresh rather than
        // acting on a screen left open by an earlier step.
        ScreenInput.close();
        ScreenInput.press(KeyBinds.MENU);
        ScreenInput.click("gui.dragonminez.techniques");
        ScreenInput.click("gui.dragonminez.techniques.creator");
    }

    @Test
    void aTechniqueKeptFromANewerVersionCanBeNeitherBoughtNorImportedOver() {
        CompoundTag saved = stats.save();
        CompoundTag techniques = saved.m_128469_("Techniques");
        ListTag unlocked = techniques.m_128437_("UnlockedTechniques", 10);
        // The entry reuses the stepvanish id but stores DurationTicks as the string "long";
        // appended to the saved list and loaded, it plays the part of a technique kept from a
        // newer version.
        CompoundTag newer = new CompoundTag();
        newer.m_128359_("Id", "stepvanish");
        newer.m_128359_("TechClassType", "EVASION");
        newer.m_128359_("DurationTicks", "long");
        unlocked.add(newer);
        techniques.m_128365_("UnlockedTechniques", unlocked);
        stats.load(saved);
        // A huge TP balance rules out missing points as the reason for refusal, and the final
        // assertion shows none was spent.
        stats.getResources().setTrainingPoints(1_000_000.0F);
        String refused = "This version cannot safely change the saved technique data. Your data and TP have been kept.";

        MastersEntity goku = MainEntities.MASTER_GOKU.get().m_20615_(player.m_284548_());
        goku.setMasterName("goku");
        goku.m_6034_(player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(goku);
        ScreenInput.close();
        ScreenInput.interact(goku);
        ScreenInput.click("gui.dragonminez.dialogue.skills");
        // Buying stepvanish from the master's skills dialogue must show the refusal and leave the
        // skill at level 0.
        assertTrue(ScreenInput.click("skill.dragonminez.stepvanish").contains(refused));
        assertEquals(0, stats.getSkills().getSkillLevel("stepvanish"));

        openTheTechniqueCreator();
        ScreenInput.click("gui.dragonminez.techniques.import");
        // The shared text reuses the stepvanish id with other fields, so learning it would
        // overwrite the kept entry.
        ScreenInput.type("gui.dragonminez.techniques.shared: {Id:\"stepvanish\",TechClassType:\"KI\",Name:\"Step\",TpCost:10.0f}");
        assertTrue(ScreenInput.click("gui.dragonminez.techniques.learn").contains(refused));
        assertTrue(stats.save().m_128469_("Techniques").m_128437_("UnlockedTechniques", 10).contains(newer), "the newer technique is kept as it was");
        assertEquals(1_000_000.0F, stats.getResources().getTrainingPoints());
    }

    @Test
    void theAddOnsRacesAreInstalledWhenDragonMineZLoadsItsRacesAndAlienComesLast() {
        List<String> races = ConfigManager.getLoadedRaces();
        assertTrue(races.containsAll(List.of("demon", "sphinxian", "alien")), races.toString());
        // Alien must be the very last race in the list, not merely present in it.
        assertEquals("alien", races.get(races.size() - 1));
    }
}
