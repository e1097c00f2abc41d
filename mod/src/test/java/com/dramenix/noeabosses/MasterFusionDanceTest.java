/*
 * Drives master fusion through V090Network requests and screen clicks against a Goku spawned
 * beside the player. Setup remembers the inventory and race, makes the player a saiyan and records
 * the configured number of spar wins over goku. V090Data's fusionRecovery flag is what each helper
 * polls: it is on after a fusion commits and off once it is undone. restore splits the player if
 * the flag is still on before putting items, race and cooldowns back. dance, form, refusal and
 * split each send one request and return what followed.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.common.init.MainEntities;
import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.stats.StatsData;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.CuriosApi;

/** A finished Fusion Dance with a master fuses the player, and so does an arm band worn through the Curios screen until it is taken off; fusion forms and the fusion technique are used while fused; other races and missing items are refused; the safe split restores them. */
class MasterFusionDanceTest {
    /**
     * Button labels for the four dance steps, in the same order as the arrow characters searched
     * in dance, so an arrow's index there picks its button.
     */
    private static final String[] STEPS = {"\u2191 Up", "\u2193 Down", "\u2190 Left", "\u2192 Right"};
    private ServerPlayer player;
    private StatsData stats;
    private String race;
    private MastersEntity goku;
    private List<ItemStack> inventory;

    @BeforeEach
    void standBesideABeatenGoku() {
        player = GameSession.get().player();
        inventory = HeldItem.remember();
        stats = BodySwapService.stats(player);
        race = stats.getCharacter().getRace();
        stats.getCharacter().setRace("saiyan");
        goku = MainEntities.MASTER_GOKU.get().m_20615_(player.m_284548_());
        goku.m_6034_(player.m_20185_() + 3, player.m_20186_(), player.m_20189_());
        goku.m_20242_(true);
        player.m_284548_().m_7967_(goku);
        // Records exactly as many spar victories against goku as V090Config requires, before any
        // fusion request.
        for (int win = 0; win < V090Config.REQUIRED_MASTER_WINS.get(); win++) MasterFusionService.recordSparVictory(player, "goku");
    }

    @AfterEach
    void restore() {
        // A test that left the player fused is split first, so race and items are restored on an
        // unfused player.
        if (V090Data.getOrMigrate(player).fusionRecovery) split();
        HeldItem.restore(inventory);
        stats.getCharacter().setRace(race);
        goku.m_146870_();
        ScreenInput.close();
        // Resetting the fusion cooldown keeps one test's fusion from blocking the next.
        GameSession.play("/noea test fusion cooldown_reset");
    }

    @Test
    void aCompletedDanceFusesThePlayerAndASafeSplitRestoresThem() {
        List<String> shown = dance();
        assertTrue(shown.contains("Dance fusion started with goku. Move affinity: Master Technique."), shown.toString());
        shown = split();
        assertFalse(V090Data.getOrMigrate(player).fusionRecovery, shown.toString());
        // The last line the split shows starts with Fusion recovered from session, and the race is
        // saiyan again.
        assertTrue(shown.get(shown.size() - 1).startsWith("Fusion recovered from session"), shown.toString());
        assertEquals("saiyan", stats.getCharacter().getRace());
    }

    @Test
    void anArmBandWornThroughTheCuriosScreenFusesWithTheMasterAndTakingItOffSplitsThem() {
        // A band worn in head_tech leaves that slot empty, so the band only stays in its own slot.
        HeldItem.wear("head_tech", new ItemStack(WaifuItems.FUSION_ARM_BAND.get()));
        assertTrue(CuriosApi.getCuriosInventory(player).resolve().orElseThrow().findCurios("head_tech").isEmpty());
        HeldItem.wear(FusionArmBandItem.SLOT, new ItemStack(WaifuItems.FUSION_ARM_BAND.get()));
        player.m_150109_().m_36054_(new ItemStack(WaifuItems.FUSION_ARM_BAND.get()));
        ScreenInput.interact(goku);
        ScreenInput.click("Noea Services [Alt+N]");
        // Clicking Arm Band in Goku's services starts the fusion; up to ten plays wait for
        // fusionRecovery to turn on.
        List<String> shown = new ArrayList<>(ScreenInput.click("Arm Band"));
        for (int line = 0; line < 10 && !V090Data.getOrMigrate(player).fusionRecovery; line++) shown.addAll(GameSession.play("..."));
        assertTrue(shown.contains("Arm_band fusion started with goku. Move affinity: Master Technique."), shown.toString());

        // Emptying the band's slot takes it off; up to ten more plays wait for the split.
        HeldItem.wear(FusionArmBandItem.SLOT, ItemStack.f_41583_);
        shown = GameSession.play("...");
        for (int line = 0; line < 10 && V090Data.getOrMigrate(player).fusionRecovery; line++) shown.addAll(GameSession.play("..."));
        assertFalse(V090Data.getOrMigrate(player).fusionRecovery, shown.toString());
        assertEquals("saiyan", stats.getCharacter().getRace());
    }

    @Test
    void aFusedSaiyanPowersUpToSuperSaiyanTwoAndBackToBase() {
        dance();
        // The first power-up is not checked. The second reaches Super Saiyan 2, a third is refused
        // at that cap, and powering down takes the form level from 2 to 0.
        form(true);
        assertEquals(List.of("Fusion powered up to Super Saiyan 2; the fixed form timer cost was spent."), form(true));
        assertEquals(List.of("This fusion is capped at Super Saiyan 2."), form(true));
        assertEquals(2, V090Data.getOrMigrate(player).fusionFormLevel);
        assertEquals(List.of("Fusion returned to base. Spent fusion time is not restored."), form(false));
        assertEquals(0, V090Data.getOrMigrate(player).fusionFormLevel);
    }

    @Test
    void theFusedPlayersTechniqueStrikesTheAimedHostileThenCoolsDown() {
        dance();
        // The player keeps their place with both angles at zero, which the test relies on to aim
        // at the zombie placed five blocks along z.
        player.m_7678_(player.m_20185_(), player.m_20186_(), player.m_20189_(), 0.0F, 0.0F);
        Zombie zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_6034_(player.m_20185_(), player.m_20186_(), player.m_20189_() + 5);
        zombie.m_20242_(true);
        player.m_284548_().m_7967_(zombie);
        try {
            GameSession.play("/noea test refill");
            // -1 stands in the entity slot here, as in form and split, with the last argument a
            // fresh client sequence number.
            V090Network.request(V090Action.FUSION_TECHNIQUE, -1, 0, V090ClientState.nextSequence());
            List<String> shown = GameSession.play("...");
            // The first line names the ability and ends with Focused Beam; the zombie's value from
            // m_21223_ must then be below m_21233_.
            assertTrue(shown.get(0).startsWith("Fusion Ability: ") && shown.get(0).endsWith(" Focused Beam"), shown.toString());
            float health = zombie.m_21223_();
            assertTrue(health < zombie.m_21233_());
            // A second request sent at once is refused with 3 seconds of cooldown left, and the
            // zombie's value stays the same, so the second request struck nothing.
            V090Network.request(V090Action.FUSION_TECHNIQUE, -1, 0, V090ClientState.nextSequence());
            GameSession.play("...");
            assertTrue(V090Data.getOrMigrate(player).fusionValidationError.endsWith(" Focused Beam has 3 second(s) of cooldown remaining."));
            assertEquals(health, zombie.m_21223_());
        } finally {
            // The zombie is removed even when an assertion fails.
            zombie.m_146870_();
        }
    }

    @Test
    void theMasterRefusesADanceAcrossRacesAndPotaraOrArmBandWithoutTheirItems() {
        ScreenInput.interact(goku);
        ScreenInput.close();
        // After setup made the player a saiyan, the player becomes namekian, so the dance is
        // refused as crossing races.
        stats.getCharacter().setRace("namekian");
        assertEquals("Fusion Dance requires both fighters to be the same race. Use Potara for cross-race fusion.",
                refusal(V090Action.FUSION_DANCE_START));
        // Potara and arm band, lacking their items, fail validation under their own prefixes, and
        // none of the three leaves a fusion active.
        assertTrue(refusal(V090Action.FUSION_POTARA_START).startsWith("Potara validation failed:"));
        assertTrue(refusal(V090Action.FUSION_ARM_BAND_START).startsWith("Arm-band validation failed:"));
        assertFalse(MasterFusionService.isActive(player));
    }

    /** Talks to Goku, starts the dance and steps it out as the dance screen draws its steps, until the fusion commits. */
    private List<String> dance() {
        ScreenInput.interact(goku);
        ScreenInput.close();
        V090Network.request(V090Action.FUSION_DANCE_START, goku.m_19879_(), 0, V090ClientState.nextSequence());
        String screen = String.join("\n", GameSession.play("..."));
        // The dance screen's output holds its steps as arrows and spaces in quotes followed by at;
        // the first such group is the sequence to step out.
        Matcher steps = Pattern.compile("\"([\u2191\u2193\u2190\u2192 ]+)\" at").matcher(screen);
        assertTrue(steps.find(), screen);
        List<String> shown = new ArrayList<>();
        // Each arrow's index in the arrow string picks its label in STEPS, which is then clicked;
        // for example, a down arrow gives index 1, so Down is clicked.
        for (String step : steps.group(1).split(" ")) shown.addAll(ScreenInput.click(STEPS["\u2191\u2193\u2190\u2192".indexOf(step)]));
        for (int line = 0; line < 10 && !V090Data.getOrMigrate(player).fusionRecovery; line++) shown.addAll(GameSession.play("..."));
        return shown;
    }

    private List<String> form(boolean powerUp) {
        V090Network.request(V090Action.FUSION_FORM, -1, powerUp ? 1 : 0, V090ClientState.nextSequence());
        // Sends 1 to power up and 0 to power down, then drops lines starting with < or [, so only
        // the fusion's own messages are compared.
        return GameSession.play("...").stream().filter(line -> !line.startsWith("<") && !line.startsWith("[")).toList();
    }

    private String refusal(V090Action action) {
        V090Network.request(action, goku.m_19879_(), 0, V090ClientState.nextSequence());
        GameSession.play("...");
        // The refusal is read from the player's V090Data error field, not from the lines shown.
        return V090Data.getOrMigrate(player).fusionValidationError;
    }

    private List<String> split() {
        V090Network.request(V090Action.FUSION_SAFE_SPLIT, -1, 0, V090ClientState.nextSequence());
        List<String> shown = new ArrayList<>();
        // Plays at most ten times, stopping as soon as fusionRecovery turns off.
        for (int line = 0; line < 10 && V090Data.getOrMigrate(player).fusionRecovery; line++) shown.addAll(GameSession.play("..."));
        return shown;
    }
}
