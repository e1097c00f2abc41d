/*
 * Runs vanilla commands through the shared session as the test player and checks both the feedback
 * each one returns and the world state it leaves. Inventory and position are saved first and
 * restored in finally, so a failed assertion still puts the player back for later tests.
 */
package com.dramenix.noeabosses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The vanilla commands a player with cheats uses: /give, /summon, selectors, /tp, /kill, /time set. */
class VanillaCommandsTest {
    /**
     * Counts the zombies within 50.0 of the player that pass the entity check; both summoned
     * zombies must stay inside that reach for the counts 2, 1 and 0 to hold.
     */
    private static long zombiesNear(ServerPlayer player) {
        List<Entity> near = player.m_284548_().m_6249_(player, player.m_20191_().m_82400_(50.0D), Entity::m_6084_);
        return near.stream().filter(entity -> entity.m_6095_() == EntityType.f_20501_).count();
    }

    @Test
    void givesSummonsSelectsMovesAndKills() {
        ServerPlayer player = GameSession.get().player();
        List<ItemStack> inventory = HeldItem.remember();
        GameSession.Spot spot = GameSession.Spot.ofPlayer();
        try {
            assertEquals(List.of("Gave 2 [item.noeabosses.potara_earrings] to Tester"), GameSession.play("/give @s noeabosses:potara_earrings 2"));
            // The given count is checked by summing the stack sizes of every earring stack in the
            // inventory's item list.
            assertEquals(2, player.m_150109_().f_35974_.stream().filter(stack -> stack.m_41720_() == WaifuItems.POTARA_EARRINGS.get())
                    .mapToInt(ItemStack::m_41613_).sum());
            // An unknown item answers with more than one line; only the first is compared.
            assertEquals(List.of("Unknown item 'noeabosses:no_such_item'"), GameSession.play("/give @s noeabosses:no_such_item").subList(0, 1));

            // Known coordinates make the teleport feedback exact: ~ in /tp is relative to the
            // player running it, so ~10 from x 1000.5 gives 1010.5.
            GameSession.play("/tp @s 1000 64 1000");
            assertEquals(List.of("Summoned new entity.minecraft.zombie"), GameSession.play("/summon minecraft:zombie ~3 ~ ~"));
            // This zombie stays about 40 blocks away, outside distance=..10, so only the first
            // zombie is teleported; both remain within 50 of the player.
            GameSession.play("/summon zombie ~40 ~ ~");
            assertEquals(List.of("Teleported entity.minecraft.zombie to 1010.500000, 64.000000, 1000.500000"),
                    GameSession.play("/tp @e[type=minecraft:zombie,distance=..10] ~10 ~ ~"));
            assertEquals(2, zombiesNear(player));
            // sort=nearest with limit=1 kills the zombie at 1010.5 and leaves the one about 40
            // away.
            assertEquals(List.of("Killed entity.minecraft.zombie"), GameSession.play("/kill @e[type=zombie,sort=nearest,limit=1]"));
            assertEquals(1, zombiesNear(player));
            // The remaining zombie is within ..50, so this kill empties the area.
            assertEquals(List.of("Killed entity.minecraft.zombie"), GameSession.play("/kill @e[type=zombie,distance=..50]"));
            assertEquals(0, zombiesNear(player));
            // The night preset sets the time to 13000.
            assertEquals(List.of("Set the time to 13000"), GameSession.play("/time set night"));
            assertTrue(player.m_284548_().m_46462_());
        } finally {
            HeldItem.restore(inventory);
            spot.put();
        }
    }
}
