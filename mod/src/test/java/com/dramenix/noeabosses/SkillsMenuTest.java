/*
 * Tests buying skills through the skills menu. Before each test, the setup snapshots the stats,
 * the Noea data and the inventory, and marks the character created. `restore` loads them back,
 * returns the player home and syncs the stats to the client. `buy` sets the training points, syncs
 * them, opens the menu and clicks a skill's button a given number of times. The tests check how
 * many levels those points afford and that a bought skill works afterwards: flying in Deep Space,
 * and the Majin Android wish.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's skills menu (F9, Skills): training points buy the next level of a general skill or of the race's form skill. */
class SkillsMenuTest {
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    private final GameSession.Spot home = GameSession.Spot.ofPlayer();
    private CompoundTag before;
    private V090Data noea;
    private List<ItemStack> inventory;

    @BeforeEach
    void createACharacter() {
        before = stats.save();
        // The Noea data is kept as read back through its tag form, and `restore` saves it again.
        noea = V090Data.fromTag(V090Data.get(player).toTag(true));
        inventory = HeldItem.remember();
        stats.getStatus().setHasCreatedCharacter(true);
        ScreenInput.close();
    }

    @AfterEach
    void restore() {
        ScreenInput.close();
        stats.load(before);
        V090Data.save(player, noea);
        HeldItem.restore(inventory);
        home.put();
        // The client gets the restored stats, and one advance lets them arrive before the next
        // test.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        GameSession.play("");
    }

    /** Opens F9's skills menu with these training points and clicks the skill's button as many times. */
    private List<String> buy(String skill, float points, int clicks) {
        // Points are synced to the client before the menu opens, so the menu works from the same
        // points as the server.
        stats.getResources().setTrainingPoints(points);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        ScreenInput.press(KeyBinds.MENU);
        List<String> shown = ScreenInput.click("gui.dragonminez.skills");
        // Only the last click's lines are kept and returned.
        for (int click = 0; click < clicks; click++) shown = ScreenInput.click("skill.dragonminez." + skill);
        ScreenInput.close();
        return shown;
    }

    @Test
    void flightBoughtInTheMenuLetsTheFlyKeyFlyInDeepSpaceAndTooFewPointsBuyNoMore() {
        stats.getSkills().removeSkill("fly");
        // With 1,500 points and two clicks, only one level is bought: the assertions show 500
        // left, so that level cost 1,000 and the second click cannot be afforded.
        buy("fly", 1_500.0F, 2);
        assertEquals(1, stats.getSkills().getSkillLevel("fly"));
        // The 10-point tolerance allows for points that passive training adds during the test.
        assertEquals(500.0F, stats.getResources().getTrainingPoints(), 10.0F, "the second level is refused, with passive training's few points beside");
        // Travelling to space comes after the purchase, so the fly key is tried with the bought
        // level.
        GameSession.play("/noeaspace travel");
        ScreenInput.press(KeyBinds.FLY_KEY);
        assertTrue(player.m_150110_().f_35935_);
    }

    @Test
    void aHumanBuysAndroidFormsAtItsRacePricesAndTheMajinAndroidWishThenWorks() {
        stats.getCharacter().setRace("human");
        stats.getSkills().removeSkill("androidforms");
        // Two clicks with 146,000 points buy two levels, priced for a human.
        buy("androidforms", 146_000.0F, 2);
        assertEquals(2, stats.getSkills().getSkillLevel("androidforms"));
        V090Data data = V090Data.get(player);
        // Clearing the unlock flag makes the wish award the Majin Android again, so its message
        // appears.
        data.majinAndroidUnlocked = false;
        V090Data.save(player, data);
        List<String> shown = HeldItem.use(new ItemStack(WaifuItems.MAJIN_ANDROID_WISH.get()));
        assertTrue(shown.contains("Majin Buu's DNA merged with your Android body. Majin Android awakened."), shown.toString());
    }
}
