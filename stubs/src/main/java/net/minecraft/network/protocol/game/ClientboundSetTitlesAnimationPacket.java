// Stand-in for Minecraft's ClientboundSetTitlesAnimationPacket: title fade timings; the stand-in shows titles as text, so it carries nothing
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public class ClientboundSetTitlesAnimationPacket implements Packet<ClientGamePacketListener> {
    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
    }
}
