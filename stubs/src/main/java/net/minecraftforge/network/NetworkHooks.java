// Stand-in for Forge's network hooks: entity spawn packets, and the one client this host connects (set by the launcher).
package net.minecraftforge.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class NetworkHooks {
    private static ServerPlayer localServerPlayer;

    private NetworkHooks() {
    }

    /**
     * The host runs one client in the same process: this is that client's player on the server side.
     * Messages to the server come from it; messages to players reach the client when they target it.
     */
    public static void setLocalServerPlayer(ServerPlayer player) {
        localServerPlayer = player;
    }

    public static ServerPlayer getLocalServerPlayer() {
        return localServerPlayer;
    }

    /** The client shares the server's entities in this host, so no spawn packet is needed. */
    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return null;
    }
}
