/*
 * Sends V090 action requests the way the client would and then runs a console line, so the server
 * handles them before the test reads V090Data or stats. remember saves the race, the tail
 * visibility and a tag-copied V090Data. restore puts all of these back and syncs them.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.common.stats.StatsData;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import net.minecraft.server.level.ServerPlayer;

/** Race requests sent from the client: the Evil Eye's power steps and the form tail toggle. */
class RaceRequestsTest {
    private ServerPlayer player;
    private StatsData stats;
    private String race;
    private boolean tail;
    private V090Data before;

    @BeforeEach
    void remember() {
        player = GameSession.get().player();
        stats = BodySwapService.stats(player);
        race = stats.getCharacter().getRace();
        tail = stats.getStatus().isTailVisible();
        before = V090Data.fromTag(V090Data.get(player).toTag(true));
    }

    @AfterEach
    void restore() {
        stats.getCharacter().setRace(race);
        stats.getStatus().setTailVisible(tail);
        V090Data.save(player, before);
        V090Network.sync(player, before);
        GameSession.play("/noea help");
    }

    private void request(V090Action action, int argument) {
        // -1 fills the slot before the argument, and each request takes the next sequence number
        // from the client state.
        V090Network.request(action, -1, argument, V090ClientState.nextSequence());
    }

    /**
     * Puts the eye in the given form and power and clears the lockout and overload end times, so
     * timers from earlier calls do not carry over. It then sends one transform request and returns
     * the form the server left.
     */
    private int eyeFormAfter(int form, int power, int argument) {
        V090Data data = V090Data.getOrMigrate(player);
        data.demonEvilEye = true;
        data.demonEvilEyeForm = form;
        data.demonEvilEyePower = power;
        data.demonEvilEyeLockoutEnd = 0L;
        data.demonEvilEyeOverloadEnd = 0L;
        V090Data.save(player, data);
        request(V090Action.EVIL_EYE_TRANSFORM, argument);
        GameSession.play("/noea help");
        return V090Data.getOrMigrate(player).demonEvilEyeForm;
    }

    @Test
    void theEvilEyeNeedsFullPowerToRiseDropsStraightToBaseAndHoldsItsFinalForm() {
        stats.getCharacter().setRace("Glind");
        // Argument 1 at 999 power, one short of full, leaves the eye at form 1.
        assertEquals(1, eyeFormAfter(1, 999, 1));
        // Argument 0 from form 2 with no power drops the eye straight to base, 0.
        assertEquals(0, eyeFormAfter(2, 0, 0));
        // At final form 3 with full power, neither argument changes the form.
        assertEquals(3, eyeFormAfter(3, 1000, 0));
        assertEquals(3, eyeFormAfter(3, 1000, 1));
    }

    @Test
    void onlyAMajinTogglesTheFormTail() {
        stats.getCharacter().setRace("majin");
        stats.getStatus().setTailVisible(false);
        request(V090Action.FORM_TAIL_TOGGLE, 0);
        GameSession.play("/noea help");
        assertEquals(true, stats.getStatus().isTailVisible());

        // After a switch to saiyan, the same request must leave the tail as the majin request set
        // it.
        stats.getCharacter().setRace("saiyan");
        request(V090Action.FORM_TAIL_TOGGLE, 0);
        GameSession.play("/noea help");
        assertEquals(true, stats.getStatus().isTailVisible());
    }
}
