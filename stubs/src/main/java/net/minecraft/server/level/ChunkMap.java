// Stand-in for Minecraft's chunk map: which players see a chunk, by the server's view distance.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/**
 * Picks a level's players by the larger of their x and z chunk gaps against the view distance.
 */
public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    public List<ServerPlayer> m_183262_(ChunkPos pos, boolean boundaryOnly) {
        int viewDistance = level.m_7654_().m_6846_().m_11312_();
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            ChunkPos at = player.m_146902_();
            int distance = Math.max(Math.abs(at.f_45578_ - pos.f_45578_), Math.abs(at.f_45579_ - pos.f_45579_));
            if (boundaryOnly ? distance == viewDistance : distance <= viewDistance) players.add(player);
        }
        return players;
    }
}
