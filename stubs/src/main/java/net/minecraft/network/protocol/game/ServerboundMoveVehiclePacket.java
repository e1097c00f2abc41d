// Stand-in for Minecraft's ServerboundMoveVehiclePacket: the client tells the server where the vehicle it steers went
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

/**
 * Unlike Minecraft's packet, this one has no buffer constructor and no write or handle method.
 */
public class ServerboundMoveVehiclePacket implements Packet<ServerGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;

    public ServerboundMoveVehiclePacket(Entity vehicle) {
        this.x = vehicle.m_20185_();
        this.y = vehicle.m_20186_();
        this.z = vehicle.m_20189_();
        this.yRot = vehicle.m_146908_();
        this.xRot = vehicle.m_146909_();
    }

    public double m_134203_() {
        return x;
    }

    public double m_134204_() {
        return y;
    }

    public double m_134205_() {
        return z;
    }

    public float m_134206_() {
        return yRot;
    }

    public float m_134207_() {
        return xRot;
    }
}
