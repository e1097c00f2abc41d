// Stand-in for Minecraft's ClientboundMoveVehiclePacket: the server tells the client where the vehicle its player rides is
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Unlike Minecraft's packet, this one has no buffer constructor and no write or handle method.
 */
public class ClientboundMoveVehiclePacket implements Packet<ClientGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;

    public ClientboundMoveVehiclePacket(Entity vehicle) {
        this.x = vehicle.m_20185_();
        this.y = vehicle.m_20186_();
        this.z = vehicle.m_20189_();
        this.yRot = vehicle.m_146908_();
        this.xRot = vehicle.m_146909_();
    }

    public double m_132875_() {
        return x;
    }

    public double m_132876_() {
        return y;
    }

    public double m_132877_() {
        return z;
    }

    public float m_132878_() {
        return yRot;
    }

    public float m_132879_() {
        return xRot;
    }
}
