/*
 * Teleports a player to a given spot. In the Otherworld, when its minimum build height is -512, it
 * first looks for a safe landing near the target, then near SPIRIT_ARRIVAL. If neither is found,
 * the player is told and stays where they are. A successful teleport clears the player's motion
 * and fall distance.
 */
package com.dramenix.noeabosses;

import com.dragonminez.server.world.dimension.OtherworldDimension;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

public final class NativeTournamentReturn {
    public static void teleport(final ServerPlayer player,
                                final ServerLevel level,
                                final double x,
                                final double y,
                                final double z,
                                final float yaw,
                                final float pitch) {
        // Any other level, or an Otherworld with a different minimum height, gets a plain teleport
        // with no landing search.
        if (!level.m_46472_().equals(HellService.OTHER_WORLD)
                || level.m_141937_() != OtherworldCompatibility.NOEA_MIN_Y) {
            player.m_8999_(level, x, y, z, yaw, pitch);
            return;
        }

        Vec3 destination = new Vec3(x, y, z);
        level.m_46745_(BlockPos.m_274446_(destination));
        Vec3 safe = OtherworldArrival.safeLanding(player, level, destination);
        // A null result means no safe landing was found near the target, so the search falls back
        // to the spirit arrival point.
        if (safe == null) {
            destination = OtherworldDimension.SPIRIT_ARRIVAL;
            level.m_46745_(BlockPos.m_274446_(destination));
            safe = OtherworldArrival.safeLanding(player, level, destination);
        }
        if (safe == null) {
            player.m_213846_(Component.m_237113_(
                    "The Otherworld return platforms are obstructed. Your location has been retained; restore a safe landing before leaving."));
            return;
        }

        player.m_8999_(level, safe.f_82479_, safe.f_82480_, safe.f_82481_,
                yaw, pitch);
        // Sets velocity to the zero vector and fall distance to 0, so the player arrives without
        // leftover momentum or fall damage.
        player.m_20256_(Vec3.f_82478_);
        player.f_19789_ = 0.0F;
    }

    private NativeTournamentReturn() {
    }
}
