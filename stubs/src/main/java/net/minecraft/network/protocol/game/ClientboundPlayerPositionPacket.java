// Stand-in for Minecraft's ClientboundPlayerPositionPacket: the server moves the client's player, on some axes relative to where it is
package net.minecraft.network.protocol.game;

import java.util.Set;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.RelativeMovement;

/**
 * Unlike Minecraft's packet, this one has no buffer constructor and no write or handle method.
 */
public class ClientboundPlayerPositionPacket implements Packet<ClientGamePacketListener> {
    private final double x;
    private final double y;
    private final double z;
    private final float yRot;
    private final float xRot;
    private final Set<RelativeMovement> relativeArguments;
    private final int id;

    public ClientboundPlayerPositionPacket(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relativeArguments, int id) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yRot = yRot;
        this.xRot = xRot;
        this.relativeArguments = relativeArguments;
        this.id = id;
    }

    public double m_132815_() {
        return x;
    }

    public double m_132816_() {
        return y;
    }

    public double m_132817_() {
        return z;
    }

    public float m_132818_() {
        return yRot;
    }

    public float m_132819_() {
        return xRot;
    }

    public int m_132820_() {
        return id;
    }

    public Set<RelativeMovement> m_132821_() {
        return relativeArguments;
    }
}
