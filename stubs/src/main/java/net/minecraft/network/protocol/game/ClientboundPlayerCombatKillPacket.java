// Stand-in for Minecraft's ClientboundPlayerCombatKillPacket: the server tells the client that a player died, and how
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public class ClientboundPlayerCombatKillPacket implements Packet<ClientGamePacketListener> {
    private final int playerId;
    private final Component message;

    public ClientboundPlayerCombatKillPacket(int playerId, Component message) {
        this.playerId = playerId;
        this.message = message;
    }

    public int m_179077_() {
        return playerId;
    }

    public Component m_179078_() {
        return message;
    }
}
