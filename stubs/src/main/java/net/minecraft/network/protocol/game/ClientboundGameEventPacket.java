// Stand-in for Minecraft's ClientboundGameEventPacket: of the game's events, the change of the player's game mode, with the mode's id as its parameter
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundGameEventPacket(Type event, float param) implements Packet<ClientGamePacketListener> {
    public enum Type {
        CHANGE_GAME_MODE
    }
}
