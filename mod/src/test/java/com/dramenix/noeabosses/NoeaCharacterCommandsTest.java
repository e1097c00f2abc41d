/*
 * Tests /noea commands that change the DragonMineZ character: reset, eye editing, the demon evil
 * eye, stored absorptions and the training point report. Before each test the race and created
 * flag are remembered. Afterwards they are written back into the stats the player holds then,
 * eyes-only editing ends, and screens settle. The reset test also snapshots the full stats,
 * persistent data and tags, and restores them in a finally block because reset clears all of them.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.CharacterEditorClient;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** /noea character, demon evil_eye, absorption list/remove and tpdebug: commands that act on the DragonMineZ character. */
class NoeaCharacterCommandsTest {
    private ServerPlayer player;
    private StatsData stats;
    private String race;
    private boolean created;

    @BeforeEach
    void remember() {
        Screens.settle();
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        race = stats.getCharacter().getRace();
        created = stats.getStatus().isHasCreatedCharacter();
    }

    @AfterEach
    void restore() {
        // Fetched anew so the race and flag go into whatever stats the player holds after the
        // test, as the reset test also reads them afresh.
        stats = BodySwapService.stats(player);
        stats.getCharacter().setRace(race);
        stats.getStatus().setHasCreatedCharacter(created);
        // Ends the eyes-only editing mode that the eye editor test leaves switched on.
        CharacterEditorClient.finishEyesOnly();
        Screens.settle();
    }

    @Test
    void resetClearsTheCharacterAndNoeaStateKeepsTheInventoryAndReopensTheCreator() {
        // Full copies of the stats, persistent data and tags, because reset clears more than the
        // race and created flag that restore() puts back.
        CompoundTag savedStats = stats.save();
        CompoundTag savedData = player.getPersistentData().m_6426_();
        Set<String> savedTags = new HashSet<>(player.m_19880_());
        // Each probe below marks one kind of state: race, created flag, a tag, a persistent key, a
        // V090Data setting and one held item. The assertions check which of these the reset clears
        // and which it keeps.
        stats.getCharacter().setRace("saiyan");
        stats.getStatus().setHasCreatedCharacter(true);
        player.m_20049_("noeabosses.reset_probe");
        player.getPersistentData().m_128379_("NoeaResetProbe", true);
        V090Data data = V090Data.getOrMigrate(player);
        data.guideDisplayEnabled = false;
        V090Data.save(player, data);
        player.m_150109_().m_36054_(new ItemStack(Items.f_42415_));
        try {
            List<String> shown = GameSession.play("/noea character reset");

            assertTrue(shown.contains("Character reset complete. Your inventory was kept; DMZ's character creator is reopening."), shown.toString());
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] RaceSelectionScreen")), shown.toString());
            StatsData after = BodySwapService.stats(player);
            assertFalse(after.getStatus().isHasCreatedCharacter());
            // After reset the race is human, not the saiyan set above.
            assertEquals("human", after.getCharacter().getRace());
            assertFalse(player.m_19880_().contains("noeabosses.reset_probe"));
            assertFalse(player.getPersistentData().m_128441_("NoeaResetProbe"));
            // The guide display setting switched off above is back on, so Noea's V090Data was
            // reset too.
            assertTrue(V090Data.get(player).guideDisplayEnabled);
            assertTrue(player.m_150109_().m_36063_(new ItemStack(Items.f_42415_)));
        } finally {
            // Removes one matching item from the first slot that holds one, then stops, so only
            // the probe item is taken.
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                if (player.m_150109_().m_8020_(slot).m_150930_(Items.f_42415_)) {
                    player.m_150109_().m_7407_(slot, 1);
                    break;
                }
            }
            BodySwapService.stats(player).load(savedStats);
            GameSession.putBackPersistentData(savedData);
            // Every current tag is removed before the saved set is added back, so tags added
            // during the test do not remain.
            for (String tag : new ArrayList<>(player.m_19880_())) player.m_20137_(tag);
            savedTags.forEach(player::m_20049_);
        }
    }

    @Test
    void eyeEditorOpensOnlyOnceTheCharacterExists() {
        // With the character not created the editor is refused; once it is created, the
        // customization screen opens in eyes-only mode.
        stats.getStatus().setHasCreatedCharacter(false);
        assertEquals(List.of("Finish creating your character before editing its eyes."), GameSession.play("/noea character eyes edit"));
        stats.getStatus().setHasCreatedCharacter(true);
        List<String> shown = GameSession.play("/noea character eyes edit");
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] CharacterCustomizationScreen")), shown.toString());
        assertTrue(CharacterEditorClient.isEyesOnly());
    }

    @Test
    void evilEyeNeedsAGlindOrDemonAndTheDemonWearsItsTattoo() {
        // A saiyan is refused and the evil eye stays off; the demon below is accepted.
        stats.getCharacter().setRace("saiyan");
        assertEquals(List.of("Evil Eye requires a Glind or legacy Demon."), GameSession.play("/noea demon evil_eye on"));
        assertFalse(V090Data.get(player).demonEvilEye);

        stats.getCharacter().setRace("demon");
        assertEquals(List.of("Demon Evil Eye enabled."), GameSession.play("/noea demon evil_eye on"));
        assertTrue(V090Data.get(player).demonEvilEye);
        // Enabling the evil eye as a demon sets the character's tattoo type to 5.
        assertEquals(5, stats.getCharacter().save().m_128451_("TattooType"));

        V090Data data = V090Data.get(player);
        // Form and power are saved as nonzero values so that switching off can be seen resetting
        // them to 0, along with the tattoo.
        data.demonEvilEyeForm = 2;
        data.demonEvilEyePower = 500;
        V090Data.save(player, data);
        assertEquals(List.of("Demon Evil Eye disabled."), GameSession.play("/noea demon evil_eye off"));
        V090Data off = V090Data.get(player);
        assertFalse(off.demonEvilEye);
        assertEquals(0, off.demonEvilEyeForm);
        assertEquals(0, off.demonEvilEyePower);
        assertEquals(0, stats.getCharacter().save().m_128451_("TattooType"));
    }

    @Test
    void storedAbsorptionsAreListedAndAMajinRemovesOneBySlot() {
        // All stored absorptions are removed first so the list starts empty.
        V090Data data = V090Data.getOrMigrate(player);
        while (!data.absorptions().isEmpty()) data.removeAbsorption(0);
        assertEquals(List.of("No stored absorptions."), GameSession.play("/noea absorption list"));
        data.addAbsorption(new V090Data.AbsorptionRecord("probe_one", "Probe One", 1, "", 0, 0));
        data.addAbsorption(new V090Data.AbsorptionRecord("probe_two", "Probe Two", 1, "", 0, 0));
        V090Data.save(player, data);

        // Slots are numbered from 1, and the record added last is the active one.
        assertEquals(List.of("1: Probe One [probe_one]", "2: Probe Two [probe_two] (active)"), GameSession.play("/noea absorption list"));
        // A slot beyond the two stored ones returns no lines.
        assertEquals(List.of(), GameSession.play("/noea absorption remove 3"));

        // The race is set to majin before the removal by slot.
        stats.getCharacter().setRace("majin");
        assertEquals(List.of("Removed absorption slot 1."), GameSession.play("/noea absorption remove 1"));
        V090Data after = V090Data.get(player);
        assertEquals(1, after.absorptions().size());
        // Removing slot 1 drops the first record, so probe_two moves to index 0.
        assertEquals("probe_two", after.absorptions().get(0).stableId());
        // The remaining probe is removed and saved so later tests start with no absorptions.
        after.removeAbsorption(0);
        V090Data.save(player, after);
    }

    @Test
    void trainingPointReportShowsTheBalanceOfTheNamedPlayer() {
        double balance = stats.getResources().getTrainingPointsExact();
        // A known balance of 12.5 is set and restored in the finally block, whatever the outcome.
        stats.getResources().setTrainingPointsExact(12.5);
        try {
            List<String> shown = GameSession.play("/noea tpdebug " + player.m_36316_().getName());
            assertEquals(6, shown.size(), shown.toString());
            // The balance prints with two decimals, so 12.5 shows as 12.50.
            assertTrue(shown.get(0).startsWith("TP check for " + player.m_36316_().getName() + ": balance=12.50"), shown.get(0));
            assertTrue(shown.get(5).endsWith("Nothing changed."));
            // The report only reads the balance; it stays 12.5 after the command.
            assertEquals(12.5, stats.getResources().getTrainingPointsExact());
        } finally {
            stats.getResources().setTrainingPointsExact(balance);
        }
    }
}
