// Stand-in for Minecraft's ServerboundMoveVehiclePacket: the packet type a server mixin hooks; nothing builds it here
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ServerboundMoveVehiclePacket implements Packet<ServerGamePacketListener> {
}
