// Stand-in for Minecraft's ClientboundSetEntityMotionPacket: tells clients an entity's motion; the stand-in client reads only chat and titles, so it carries nothing
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityMotionPacket(Entity entity) {
    }
}
