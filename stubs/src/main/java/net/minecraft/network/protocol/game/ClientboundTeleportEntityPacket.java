// Stand-in for Minecraft's ClientboundTeleportEntityPacket: tells clients an entity moved; the stand-in client reads only chat and titles, so it carries nothing
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundTeleportEntityPacket implements Packet<ClientGamePacketListener> {
    public ClientboundTeleportEntityPacket(Entity entity) {
    }
}
