// Stand-in for Minecraft's ClientGamePacketListener: the client side of the game connection
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ClientGamePacketListener extends PacketListener {
}
