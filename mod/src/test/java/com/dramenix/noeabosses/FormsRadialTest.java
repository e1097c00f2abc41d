package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** DragonMineZ's form wheel with the mod's forms: Gamma heads a human's other forms once unlocked. */
class FormsRadialTest {
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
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
        unlocked.gammaUnlocked = true;
        GammaData.save(player, unlocked);
        GammaNetwork.sync(player, unlocked, false);
        ScreenInput.close();
        ScreenInput.press(KeyBinds.FORM_RADIAL);
        List<String> shown = ScreenInput.click("dmz.radial.moreforms");
        String screen = shown.stream().filter(line -> line.startsWith("[screen] RadialMenuScreen")).findFirst().orElse(shown.toString());
        assertEquals("[dmz.form.androidforms.gamma]", screen.split("\n")[1].trim(), screen);
    }
}
