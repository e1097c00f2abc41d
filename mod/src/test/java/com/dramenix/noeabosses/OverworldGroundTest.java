/*
 * Plays the overworld through chat-style commands and checks the ground under what rests on it. A
 * Noea spawned far from home must come to rest at y 64. A cow struck on grass must end about two
 * blocks past where it stood. A Capsule Corp spawned with the player facing yaw 0 must be reported
 * completed, then located, 120 blocks along z.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dramenix.noeabosses.entity.NoeaEncounterEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The overworld's generated ground: bosses stand on it, its grass slows what slides on it, and Capsule Corp is surveyed and built on it. */
class OverworldGroundTest {
    @Test
    void aSummonedNoeaStandsOnTheGround() {
        ServerPlayer player = GameSession.get().player();
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        GameSession.play("/tp @s 5000 65 5000");
        GameSession.play("/noea test spawn noea");
        GameSession.play("");
        // The player goes home before the search, but the level still lists the boss; if several
        // living Noeas are listed, the last one found is checked.
        home.put();
        NoeaEncounterEntity noea = null;
        for (Entity entity : player.m_284548_().m_8583_()) {
            if (entity instanceof NoeaEncounterEntity found && found.m_6084_()) noea = found;
        }
        assertNotNull(noea);
        noea.m_146870_();
        assertTrue(noea.m_20096_());
        // The boss's y must be 64 to within a millionth of a block, so it stands on the surface,
        // neither sunk nor hovering.
        assertEquals(64.0D, noea.m_20186_(), 1.0E-6D);
    }

    /** Knocked back, a cow flies a little and then the grass's friction (0.6 of its motion kept, times the air's 0.91) stops it within a block or two. */
    @Test
    void aCowHitOnTheGrassSlidesOnlyAsTheGroundLetsIt() {
        GameSession.Spot home = GameSession.Spot.ofPlayer();
        GameSession.play("/tp @s 5100.5 64 5000.5 0 0");
        GameSession.play("/summon cow 5100.5 64 5002.5");
        GameSession.play("!look cow");
        // The cow is taken from a box around its summon point, spanning x 5099 to 5102 and z 5001
        // to 5004, not from the look target.
        Entity cow = GameSession.get().player().m_284548_().m_6249_(null, new AABB(5099, 63, 5001, 5102, 66, 5004), entity -> true).get(0);
        GameSession.play("!attack");
        GameSession.play("");
        cow.m_146870_();
        home.put();
        assertTrue(cow.m_20096_());
        // Summoned at z 5002.5, the cow must end at z 5004.5 give or take 0.5, about two blocks
        // further from the player at z 5000.5.
        assertEquals(5004.5D, cow.m_20189_(), 0.5D);
    }

    @Test
    void capsuleCorpIsSurveyedAndBuiltOnTheGroundAhead() {
        ServerPlayer player = GameSession.get().player();
        float yaw = player.m_146908_();
        player.m_146922_(0.0F);
        // With yaw 0 the player faces positive z, so the expected site is 120 blocks ahead on z at
        // y 64, written in the same "x, 64, z" form the messages print.
        String site = player.m_146903_() + ", 64, " + (player.m_146907_() + 120);
        GameSession.play("/noea test spawn capsule_corp");
        player.m_146922_(yaw);
        List<String> seen = new ArrayList<>();
        // Up to twenty turns are played, collecting every printed line, until the completion
        // message for that exact site appears.
        for (int line = 0; line < 20 && !seen.contains("Capsule Corp completed at " + site); line++) seen.addAll(GameSession.play(""));
        assertTrue(seen.contains("Capsule Corp completed at " + site), seen.toString());
        assertEquals(List.of("Capsule Corp at " + site), GameSession.play("/noea capsule_corp locate"));
        GameSession.play("/noea test unspawn capsule_corp");
        // Ten more turns are played after the unspawn before the test ends.
        for (int line = 0; line < 10; line++) GameSession.play("");
    }
}
