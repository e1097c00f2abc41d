package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** The Fusion Arm Band invitation between two players who both wear a band through the Curios screen: declined, it gives the controller a cooldown; accepted, the Metamoru fuses them until its timer runs out. */
class SecondPlayerArmBandTest {
    @Test
    void aDeclinedInvitationLocksRequestsAndAnAcceptedOneFusesThePairUntilItsTimerRunsOut() {
        ServerPlayer player = GameSession.get().player();
        StatsData stats = BodySwapService.stats(player);
        CompoundTag before = stats.save();
        CompoundTag data = player.getPersistentData().m_6426_();
        List<ItemStack> inventory = HeldItem.remember();
        GameSession.get().join("Vegeta");
        try {
            ServerPlayer vegeta = GameSession.createSaiyan("Vegeta");
            stats.getCharacter().setRace("saiyan");
            stats.getStatus().setHasCreatedCharacter(true);
            vegeta.m_6021_(player.m_20185_() + 2.0D, player.m_20186_(), player.m_20189_());
            for (String who : List.of("", "@Vegeta ")) {
                GameSession.play("/give " + (who.isEmpty() ? "@s" : "Vegeta") + " noeabosses:fusion_arm_band");
                GameSession.play(who + "!hold 1");
                GameSession.play(who + "!key F8");
                GameSession.play(who + "!click weights");
                GameSession.play(who + "!key ESCAPE");
            }
            assertTrue(FusionArmBandItem.isEquipped(player) && FusionArmBandItem.isEquipped(vegeta));

            List<String> shown = request();
            assertTrue(shown.contains("[Vegeta] [screen] ArmBandFusionRequestScreen: Arm Band Fusion Request\n  [Accept]\n  [Decline]"), shown.toString());
            shown = GameSession.play("@Vegeta !click Decline");
            assertTrue(shown.contains("Vegeta declined the Arm Band Fusion request. New requests are locked for 10 seconds."), shown.toString());
            shown = request();
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("Arm-band request is on decline cooldown for ")), shown.toString());
            for (int second = 0; second < 10; second++) GameSession.play("");

            request();
            shown = new ArrayList<>(GameSession.play("@Vegeta !click Accept"));
            for (int line = 0; line < 10 && !BodySwapService.stats(vegeta).getStatus().isFused(); line++) shown.addAll(GameSession.play(""));
            assertTrue(stats.getStatus().isFused(), shown.toString());

            shown = new ArrayList<>(GameSession.play("/noea test fusion timed_split 1"));
            for (int line = 0; line < 15 && shown.stream().noneMatch(seen -> seen.startsWith("Fusion recovered from session")); line++) shown.addAll(GameSession.play(""));
            assertTrue(shown.contains("Fusion split committed. Restoring contributor ownership in 3 seconds..."), shown.toString());
            assertTrue(!stats.getStatus().isFused() && !BodySwapService.stats(vegeta).getStatus().isFused(), shown.toString());
        } finally {
            GameSession.get().leave("Vegeta");
            HeldItem.wear("weights", ItemStack.f_41583_);
            stats.load(before);
            for (String key : Set.copyOf(player.getPersistentData().m_128431_())) player.getPersistentData().m_128473_(key);
            player.getPersistentData().m_128391_(data);
            HeldItem.restore(inventory);
            ScreenInput.close();
        }
    }

    /** The console's player sneaks and right-clicks Vegeta. */
    private static List<String> request() {
        GameSession.play("!look Vegeta");
        GameSession.play("!sneak");
        List<String> shown = GameSession.play("!interact");
        GameSession.play("!sneak");
        return shown;
    }
}
