/*
 * Checks that pressing DragonMineZ's ki sense key beside a stronger creature shows the mod's ki
 * display but no DragonMineZ alert. The fields snapshot the shared player's stats when the
 * instance is built. The test then zeroes every stat and grants kisense at level one. restore
 * loads the snapshot back, resyncs the client, resets the client sense mode and removes the
 * zombie.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.client.UniverseSenseClient;
import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** With ki sense on, DragonMineZ's own scan raises no alert of its own: the mod's server-side sense speaks instead. */
class KiSenseTest {
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    /**
     * Saved as each test instance is built, before the test changes anything, so restore loads the
     * stats exactly as they were.
     */
    private final CompoundTag before = stats.save();
    private Zombie zombie;

    @AfterEach
    void restore() {
        if (zombie != null) zombie.m_146870_();
        stats.load(before);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        UniverseSenseClient.setMode(0, true);
        GameSession.play("...");
    }

    @Test
    void theNativeScanRaisesNoAlertOnAStrongerCreature() {
        stats.getStatus().setHasCreatedCharacter(true);
        // Math.max keeps the registered maximum at one or more, so the level of one set next fits
        // under it.
        stats.getSkills().registerDefaultSkill("kisense", Math.max(1, stats.getSkills().getMaxSkillLevel("kisense")));
        stats.getSkills().setSkillLevel("kisense", 1);
        // With every stat at zero, an ordinary zombie is the stronger creature the test needs.
        stats.getStats().setStrength(0);
        stats.getStats().setStrikePower(0);
        stats.getStats().setResistance(0);
        stats.getStats().setVitality(0);
        stats.getStats().setKiPower(0);
        stats.getStats().setEnergy(0);
        // The zeroed stats reach the client before the zombie appears and before the key is
        // pressed.
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        zombie = EntityType.f_20501_.m_20615_(player.m_284548_());
        zombie.m_6034_(player.m_20185_() + 5, player.m_20186_(), player.m_20189_());
        player.m_284548_().m_7967_(zombie);
        GameSession.play("...");
        ScreenInput.close();
        // The key press output and the following play are gathered together, because the ki
        // display line may come in either batch.
        List<String> shown = new ArrayList<>(ScreenInput.press(KeyBinds.KI_SENSE));
        shown.addAll(GameSession.play("..."));
        assertTrue(shown.stream().anyMatch(line -> line.contains("Ki display: Health / Scouter")), shown.toString());
        assertFalse(shown.stream().anyMatch(line -> line.contains("dmz.kisense.alert")), shown.toString());
    }
}
