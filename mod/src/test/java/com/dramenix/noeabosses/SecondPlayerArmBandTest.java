/*
 * Adds a second client player, Vegeta, beside the console's Tester. Lines prefixed @Vegeta go to
 * Vegeta and the rest go to Tester. The test first saves Tester's stats, persistent data and
 * inventory, and the finally block puts them back after removing Vegeta and the worn band. Where
 * the test waits on the server, it sends empty lines up to a fixed count, so a failure ends the
 * loop rather than hanging.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsData;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
            // An empty prefix means Tester and "@Vegeta " means Vegeta. Each gets a band, holds 1,
            // opens the screen with F8, clicks the weights slot and leaves with ESCAPE, and the
            // next line checks that both bands are equipped.
            for (String who : List.of("", "@Vegeta ")) {
                GameSession.play("/give " + (who.isEmpty() ? "@s" : "Vegeta") + " noeabosses:fusion_arm_band");
                GameSession.play(who + "!hold 1");
                GameSession.play(who + "!key F8");
                GameSession.play(who + "!click weights");
                GameSession.play(who + "!key ESCAPE");
            }
            assertTrue(FusionArmBandItem.isEquipped(player) && FusionArmBandItem.isEquipped(vegeta));

            // Tester's sneaking interact sends the invitation, and Vegeta's client must print the
            // request screen with Accept, Decline and the invite text.
            List<String> shown = request();
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("[Vegeta] [screen] ArmBandFusionRequestScreen: Arm Band Fusion Request\n  [Accept]\n  [Decline]")
                    && line.contains("\"Tester invites you to fuse.\"")), shown.toString());
            shown = GameSession.play("@Vegeta !click Decline");
            assertTrue(shown.contains("Vegeta declined the Arm Band Fusion request. New requests are locked for 10 seconds."), shown.toString());
            shown = request();
            // A second request inside the lock is refused with a cooldown line.
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("Arm-band request is on decline cooldown for ")), shown.toString());
            // The loop sends ten empty lines for the 10-second lock before the next request.
            for (int second = 0; second < 10; second++) GameSession.play("");

            request();
            shown = new ArrayList<>(GameSession.play("@Vegeta !click Accept"));
            // The test polls up to ten more lines until Vegeta's stats report fused, and then
            // checks Tester's stats.
            for (int line = 0; line < 10 && !BodySwapService.stats(vegeta).getStatus().isFused(); line++) shown.addAll(GameSession.play(""));
            assertTrue(stats.getStatus().isFused(), shown.toString());
            // Vegeta reads the fusion's time left on his utility menu, running on his client's clock.
            String first = fusionTime(GameSession.play("@Vegeta !key F10"));
            // A reading on a later line must differ from the first, which shows that the menu's
            // timer is moving.
            assertNotEquals(first, fusionTime(GameSession.play("")));
            GameSession.play("@Vegeta !key ESCAPE");

            // The test command forces a timed split. Up to 15 lines are gathered until the session
            // recovery line, and then the commit message and both players' unfused status are
            // checked.
            shown = new ArrayList<>(GameSession.play("/noea test fusion timed_split 1"));
            for (int line = 0; line < 15 && shown.stream().noneMatch(seen -> seen.startsWith("Fusion recovered from session")); line++) shown.addAll(GameSession.play(""));
            assertTrue(shown.contains("Fusion split committed. Restoring contributor ownership in 3 seconds..."), shown.toString());
            assertTrue(!stats.getStatus().isFused() && !BodySwapService.stats(vegeta).getStatus().isFused(), shown.toString());
        } finally {
            GameSession.get().leave("Vegeta");
            // The weights slot is set to ItemStack.f_41583_ before the stats and inventory come
            // back.
            HeldItem.wear("weights", ItemStack.f_41583_);
            stats.load(before);
            GameSession.putBackPersistentData(data);
            HeldItem.restore(inventory);
            ScreenInput.close();
        }
    }

    /** The fusion time that Vegeta's utility menu last showed. */
    private static String fusionTime(List<String> shown) {
        // Keeps the last utility screen line Vegeta printed, or empty text, and pulls the first
        // FUSION time from it; for example, "FUSION 4:59" gives "4:59". If no screen line was
        // printed, find fails and the assertion reports what was shown.
        String screen = shown.stream().filter(line -> line.startsWith("[Vegeta] [screen] UtilityMenuScreen")).reduce((first, last) -> last).orElse("");
        Matcher time = Pattern.compile("\"FUSION (\\d+:\\d\\d)").matcher(screen);
        assertTrue(time.find(), shown.toString());
        return time.group(1);
    }

    /** The console's player sneaks and right-clicks Vegeta. */
    private static List<String> request() {
        GameSession.play("!look Vegeta");
        GameSession.play("!sneak");
        List<String> shown = GameSession.play("!interact");
        // A second !sneak follows the interact so that Tester does not stay sneaking.
        GameSession.play("!sneak");
        return shown;
    }
}
