// Stand-in for Minecraft's ClientboundPlayerPositionPacket: the packet type a client mixin hooks; nothing builds it here
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerPositionPacket implements Packet<ClientGamePacketListener> {
}
