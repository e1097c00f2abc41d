// Stand-in for Minecraft's ClientboundMoveVehiclePacket: the packet type a client mixin hooks; nothing builds it here
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundMoveVehiclePacket implements Packet<ClientGamePacketListener> {
}
