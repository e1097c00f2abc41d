package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsData;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** The Super Shenron body wish between two players: a Saiyan's consent, the Glind's exchange, and a consent revoked before the wish. */
class SecondPlayerBodySwapTest {
    @Test
    void aRevokedConsentLeavesTheSaiyanOffTheListAndAGivenOneLetsTheGlindTakeTheSaiyansBody() {
        ServerPlayer player = GameSession.get().player();
        StatsData stats = BodySwapService.stats(player);
        CompoundTag before = stats.save();
        CompoundTag data = player.getPersistentData().m_6426_();
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        // A body taken in an earlier wish would make the player no Glind caster.
        V090Data v090 = V090Data.get(player);
        String bodySwapId = v090.bodySwapId;
        v090.bodySwapId = "";
        V090Data.save(player, v090);
        GameSession.get().join("Goten");
        try {
            ServerPlayer goten = GameSession.createSaiyan("Goten");
            stats.getCharacter().setRace("demon");
            stats.getStatus().setHasCreatedCharacter(true);
            GameSession.toDeepSpace();
            goten.m_150110_().f_35935_ = true;
            GameSession.play("/execute in dmzsuper:space run tp Goten ~2 ~ ~");

            List<String> shown = GameSession.play("@Goten /noeaswap consent Tester");
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("[Goten] You consent to exchanging bodies with Tester.")), shown.toString());
            assertEquals(List.of("[Goten] Body exchange consent withdrawn."), GameSession.play("@Goten /noeaswap revoke"));
            shown = GameSession.play("/noeaspace summon_shenron");
            assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] SuperShenronWishScreen")), shown.toString());
            ScreenInput.click("Glind body wish...");
            ScreenInput.click("Exchange with a consenting player");
            assertTrue(GameSession.play("!click Goten").contains("[hands] no shown, active widget labelled Goten"));
            ScreenInput.click("Back to body choices");
            ScreenInput.click("Back to wishes");

            GameSession.play("@Goten /noeaswap consent Tester");
            ScreenInput.click("Glind body wish...");
            ScreenInput.click("Exchange with a consenting player");
            CompoundTag gotensBody = BodySwapService.body(BodySwapService.stats(goten).getCharacter());
            ScreenInput.click("Goten");
            assertEquals(gotensBody, BodySwapService.body(stats.getCharacter()));
            assertEquals("demon", BodySwapService.stats(goten).getCharacter().getRace());
        } finally {
            GameSession.get().leave("Goten");
            stats.load(before);
            for (String key : Set.copyOf(player.getPersistentData().m_128431_())) player.getPersistentData().m_128473_(key);
            player.getPersistentData().m_128391_(data);
            V090Data restored = V090Data.get(player);
            restored.bodySwapId = bodySwapId;
            V090Data.save(player, restored);
            home.put();
            ScreenInput.close();
        }
    }
}
