/*
 * Tests the Super Shenron body wish between two players. Before each test, the setup clears the
 * caster's recorded body-swap id and joins Goten as a Saiyan. It makes the caster a demon with a
 * created character, moves both to Deep Space with Goten consenting beside the caster, and opens
 * the wish menu at the consenting-player exchange. `restore` undoes each of those steps. JUnit
 * builds a fresh instance for each test, so the fields capture the caster's stats, persistent
 * data, position and body-swap id anew before every setup changes them.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dragonminez.common.stats.StatsData;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/** The Super Shenron body wish between two players: a Saiyan's consent lets the Glind take his body; revoked before the wish, it falls back to the default body. */
class SecondPlayerBodySwapTest {
    private final ServerPlayer player = GameSession.get().player();
    private final StatsData stats = BodySwapService.stats(player);
    /**
     * Snapshot of the caster's stats taken before setup sets the demon race, so `restore` can load
     * them back.
     */
    private final CompoundTag before = stats.save();
    private final CompoundTag data = player.getPersistentData().m_6426_();
    private final GameSession.Spot home = GameSession.Spot.ofPlayer();
    /**
     * Read before setup clears it; `restore` writes this value back, so the cleared id does not
     * outlive the test.
     */
    private final String bodySwapId = V090Data.get(player).bodySwapId;
    private ServerPlayer goten;

    /** A Glind caster (whatever body an earlier wish left the player) in Deep Space, and Goten, a Saiyan, beside it, who consents. */
    @BeforeEach
    void aGlindAndAConsentingSaiyanInDeepSpace() {
        V090Data v090 = V090Data.get(player);
        // Cleared and saved before the wish is summoned, so the exchange is made without the id an
        // earlier wish may have recorded.
        v090.bodySwapId = "";
        V090Data.save(player, v090);
        GameSession.get().join("Goten");
        goten = GameSession.createSaiyan("Goten");
        stats.getCharacter().setRace("demon");
        stats.getStatus().setHasCreatedCharacter(true);
        GameSession.toDeepSpace();
        goten.m_150110_().f_35935_ = true;
        GameSession.play("/execute in dmzsuper:space run tp Goten ~2 ~ ~");
        List<String> shown = GameSession.play("@Goten /noeaswap consent Tester");
        // The consent has to show on Goten's own lines, prefixed with his name, before the dragon
        // is summoned; otherwise the assertion prints every line he saw.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[Goten] You consent to exchanging bodies with Tester.")), shown.toString());
        GameSession.play("/noeaspace summon_shenron");
        // These two clicks leave the screen listing consenting players, so each test's first click
        // on "Goten" picks him.
        ScreenInput.click("Glind body wish...");
        ScreenInput.click("Exchange with a consenting player");
    }

    @AfterEach
    void restore() {
        // Goten leaves first; the caster's stats, persistent data, body-swap id and position are
        // then put back in the order they were changed.
        GameSession.get().leave("Goten");
        stats.load(before);
        GameSession.putBackPersistentData(data);
        V090Data restored = V090Data.get(player);
        restored.bodySwapId = bodySwapId;
        V090Data.save(player, restored);
        home.put();
        ScreenInput.close();
    }

    @Test
    void aGivenConsentLetsTheGlindTakeTheSaiyansBody() {
        // Goten's body is captured before the click, so the assertion below shows that the caster
        // now carries exactly that body.
        CompoundTag gotensBody = BodySwapService.body(BodySwapService.stats(goten).getCharacter());
        ScreenInput.click("Goten");
        assertEquals(gotensBody, BodySwapService.body(stats.getCharacter()));
        // The exchange goes both ways: the caster's demon race ends up on Goten.
        assertEquals("demon", BodySwapService.stats(goten).getCharacter().getRace());
    }

    @Test
    void aConsentRevokedBeforeTheWishIsRefusedAndTheWishFallsBackToTheDefaultBody() {
        CompoundTag gotensBody = BodySwapService.body(BodySwapService.stats(goten).getCharacter());
        // Goten withdraws consent after the wish screen is already open; the only reply he sees is
        // the withdrawal line.
        assertEquals(List.of("[Goten] Body exchange consent withdrawn."), GameSession.play("@Goten /noeaswap revoke"));
        List<String> shown = ScreenInput.click("Goten");
        // Picking Goten is refused, and the player is sent back to the wish screen rather than
        // into an exchange.
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("[screen] SuperShenronWishScreen")), shown.toString());
        ScreenInput.click("Glind body wish...");
        ScreenInput.click("Wish for a new Saiyan body");
        assertEquals("saiyan", stats.getCharacter().getRace());
        // The fallback "new Saiyan body" wish gives the Saiyan race with this body colour.
        assertEquals("#F2C5A3", stats.getCharacter().getBodyColor());
        // The refused exchange leaves Goten's body exactly as it was captured before the revoke.
        assertEquals(gotensBody, BodySwapService.body(BodySwapService.stats(goten).getCharacter()));
    }
}
