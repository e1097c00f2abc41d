// Stand-in for Forge's network hooks: entity spawn packets, and the player of the client whose work runs (set by the launcher).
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
     * The host runs its clients in the same process: this is the player, on the server side, of the client whose
     * work runs now. Messages to the server come from it.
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
