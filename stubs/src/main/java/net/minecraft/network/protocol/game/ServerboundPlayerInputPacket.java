// Stand-in for the moves the client sends for its own player after each tick: its movement input (sideways, forward), whether it jumps and sprints, and its motion, by which its flight moves it
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public record ServerboundPlayerInputPacket(float xxa, float zza, boolean jumping, boolean sprinting, Vec3 motion)
        implements Packet<ServerGamePacketListener> {
    public ServerboundPlayerInputPacket(Player player) {
        this(player.f_20900_, player.f_20902_, player.f_20899_, player.m_20142_(), player.m_20184_());
    }
}
