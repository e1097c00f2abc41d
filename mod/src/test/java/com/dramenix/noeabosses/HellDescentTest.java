package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Hell: the sneak key, tapped twice on the console, takes a player on the Other World's clouds down into Hell; a fall onto the clouds, or the first after the descent, does no harm. */
class HellDescentTest {
    private static final String DOUBLE_TAP = "!key LEFT_SHIFT LEFT_SHIFT";

    private final ServerPlayer player = GameSession.get().player();
    /** What the lines played by descends showed. */
    private final List<String> shown = new ArrayList<>();

    @Test
    void aDoubleTapOnTheCloudsDescendsIntoHell() {
        assertTrue(descends(otherWorld(), DOUBLE_TAP));
        assertTrue(shown.stream().anyMatch(line -> line.startsWith("You descend into Hell.")), shown.toString());
    }

    /** From eleven blocks up the player passes the clouds' standing band between two ticks, so only the landing finds it on the clouds. */
    @Test
    void aFallOntoTheCloudsHurtsNoOne() {
        assertFalse(descends(otherWorld(), () -> {
            player.m_6021_(player.m_20185_(), player.m_20186_() + 11.0D, player.m_20189_());
            GameSession.play("");
            assertTrue(HellService.cloud(player));
            assertEquals(player.m_21233_(), player.m_21223_());
        }));
    }

    /** Hell's ground is not built here: a floor under the player ends the fall it arrived in, which is forgiven, and a second fall hurts. */
    @Test
    void onlyTheFirstFallAfterTheDescentIsForgiven() {
        float[] health = new float[2];
        assertTrue(descends(otherWorld(), () -> {
            BlockPos floor = player.m_20183_().m_7495_();
            player.m_9236_().m_7731_(floor, Blocks.f_50069_.m_49966_(), 3);
            GameSession.play("");
            health[0] = player.m_21223_();
            player.m_6021_(player.m_20185_(), player.m_20186_() + 10.0D, player.m_20189_());
            GameSession.play("");
            health[1] = player.m_21223_();
            player.m_9236_().m_7731_(floor, Blocks.f_50016_.m_49966_(), 3);
        }, DOUBLE_TAP));
        assertEquals(player.m_21233_(), health[0]);
        assertTrue(health[1] < player.m_21233_());
    }

    @Test
    void noDescentOffTheOtherWorldNorWithoutADeliberateDoubleTap() {
        assertFalse(descends(GameSession.get().server().m_129783_(), DOUBLE_TAP));
        // Tapped on two lines, the second press comes a second after the first, past the 9-tick window.
        assertFalse(descends(otherWorld(), "!key LEFT_SHIFT", "!key LEFT_SHIFT"));
    }

    private static ServerLevel otherWorld() {
        return GameSession.get().server().m_129880_(HellService.OTHER_WORLD);
    }

    private boolean descends(ServerLevel level, String... lines) {
        return descends(level, () -> { }, lines);
    }

    /** Stands the player on the level's floor at y 2 far from spawn (the Other World's clouds), lets the terrain settle, plays the lines, keeping what they showed, does what follows, and puts everything back. */
    private boolean descends(ServerLevel level, Runnable then, String... lines) {
        ServerLevel home = player.m_284548_();
        Vec3 from = player.m_20182_();
        // The Other World lends flight to a player without it: the skills it adds are put back with the rest.
        CompoundTag stats = BodySwapService.stats(player).save();
        player.m_8999_(level, 2002.5, 3.0, 2002.5, player.m_146908_(), player.m_146909_());
        try {
            GameSession.play("...");
            for (String line : lines) shown.addAll(GameSession.play(line));
            boolean inHell = OtherworldCompatibility.inHell(player);
            then.run();
            return inHell;
        } finally {
            player.m_8999_(home, from.f_82479_, from.f_82480_, from.f_82481_, player.m_146908_(), player.m_146909_());
            player.getPersistentData().m_128473_("NoeaHellDescentUntil");
            player.getPersistentData().m_128473_("NoeaHellCloudEntry");
            BodySwapService.stats(player).load(stats);
            player.m_21153_(player.m_21233_());
        }
    }
}
