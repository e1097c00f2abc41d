/*
 * Makes the session player a Human with Gamma unlocked and android forms at level 3, then sends
 * form actions the way the client keys and radial menus do. The tests check the resulting active
 * form and the tick stored for the power-up shockwave. Setup saves the Gamma data, the stats and
 * the inventory. Teardown restores them, removes the shockwave key and sends stats to the client
 * so later tests see the restored state.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Gamma, a Human android's forms: the form keys transform at once and descend as the mod orders them; a transform's power-up sends out its shockwave at once. */
class DragonMineZFormsTest {
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    private CompoundTag before;
    private GammaData gamma;
    private List<ItemStack> inventory;

    @BeforeEach
    void becomeGamma() {
        before = stats.save();
        inventory = HeldItem.remember();
        // This value is the one restored in teardown; the unlock changes are made on the result of
        // a second call.
        gamma = GammaData.getOrMigrate(player);
        GammaData unlocked = GammaData.getOrMigrate(player);
        unlocked.gammaUnlocked = true;
        unlocked.gammaOrigin = 0;
        GammaData.save(player, unlocked);
        stats.getStatus().setHasCreatedCharacter(true);
        stats.getCharacter().setRace("human");
        // The android forms skill at level 3 is the group the Gamma tests transform within.
        stats.getSkills().setSkillLevel("androidforms", 3);
    }

    @AfterEach
    void restore() {
        GammaData.save(player, gamma);
        stats.load(before);
        // The shockwave tick lives in persistent data outside the stats tag, so it is removed by
        // hand.
        player.getPersistentData().m_128473_("NoeaLastPowerUpShockwave");
        // Pushes the reloaded stats to the client so its screens and radial menus match the server
        // again.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        ScreenInput.close();
        GameSession.play("");
        HeldItem.restore(inventory);
    }

    private static void act(ExecuteActionC2S.ActionType action) {
        // Every action here is sent with false as its second argument.
        GameSession.send(new ExecuteActionC2S(action, false));
    }

    @Test
    void theTransformKeyTakesGammaToTheSelectedStageAtOnce() {
        Character character = stats.getCharacter();
        // Gamma is active and gamma120 is selected; one INSTANT_TRANSFORM request must reach
        // gamma120 at once.
        character.setActiveForm("androidforms", "gamma");
        character.setSelectedFormGroup("androidforms");
        character.setSelectedForm("gamma120");
        act(ExecuteActionC2S.ActionType.INSTANT_TRANSFORM);
        assertEquals("gamma120", character.getActiveForm());
    }

    @Test
    void aDemonsInstantTransformOnTheActionsWheelSendsOutTheShockwaveThatVeryTick() {
        stats.getCharacter().setRace("demon");
        // Superforms is removed before being set to level 1, so the demon starts from exactly that
        // level.
        stats.getSkills().removeSkill("superforms");
        stats.getSkills().setSkillLevel("superforms", 1);
        stats.getStats().setStrength(1_000_000);
        stats.getStats().setKiPower(1_000_000);
        stats.getStats().setResistance(1_000_000);
        // The client must know the demon race and new skill before the form radial opens, or its
        // entries would not be there to click.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        ScreenInput.close();
        ScreenInput.press(KeyBinds.FORM_RADIAL);
        ScreenInput.click("dmz.radial.superforms");
        ScreenInput.click("dmz.form.demonforms.awakened");
        ScreenInput.close();
        ScreenInput.press(KeyBinds.ACTION_RADIAL);
        ScreenInput.click("dmz.radial.actions");
        // The game time is read just before the click; the stored shockwave tick must equal it, so
        // the shockwave was written within that same request.
        long now = player.m_9236_().m_46467_();
        ScreenInput.click("dmz.radial.action.instant_transform");
        assertEquals("awakened", stats.getCharacter().getActiveForm());
        assertEquals(now, player.getPersistentData().m_128454_("NoeaLastPowerUpShockwave"));
    }

    @Test
    void descendingFromGamma150GoesToGamma120NotToAStaleFormAndUpgradesTheHuman() {
        Character character = stats.getCharacter();
        // Setting and then clearing a supersaiyan form leaves an earlier form behind; descending
        // from gamma150 must ignore it and land on gamma120.
        character.setActiveForm("superforms", "supersaiyan");
        character.clearActiveForm();
        character.setActiveForm("androidforms", "gamma150");
        // Starts false so the check after descend shows that descending sets the upgraded flag.
        stats.getStatus().setAndroidUpgraded(false);
        act(ExecuteActionC2S.ActionType.DESCEND);
        assertEquals("androidforms/gamma120", character.getActiveFormGroup() + "/" + character.getActiveForm());
        assertTrue(stats.getStatus().isAndroidUpgraded());
    }
}
