// Stand-in for Minecraft's ServerboundMovePlayerPacket: the client tells the server where its own player went and whether it stands on the ground
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.player.Player;

public record ServerboundMovePlayerPacket(double x, double y, double z, boolean onGround) implements Packet<ServerGamePacketListener> {
    public ServerboundMovePlayerPacket(Player player) {
        this(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_20096_());
    }
}
