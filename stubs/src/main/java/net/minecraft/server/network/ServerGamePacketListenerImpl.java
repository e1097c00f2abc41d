// Stand-in for Minecraft's server connection of one player: the packets sent to that player's client, kept in order, the teleports it makes and tells the client of, and the moves the client sends (its input, and where its player went by the client's own moves).
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundPlayerPositionPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;

public class ServerGamePacketListenerImpl {
    public final Connection f_9742_;
    public final ServerPlayer f_9743_;
    private final MinecraftServer server;
    private final List<Packet<?>> sent = new ArrayList<>();
    private int awaitingTeleport;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        this.server = server;
        this.f_9742_ = connection;
        this.f_9743_ = player;
    }

    public void m_9829_(Packet<?> packet) {
        sent.add(packet);
    }

    public void send(Packet<?> packet) {
        m_9829_(packet);
    }

    /** Hands over the packets sent since the last call and forgets them. */
    public List<Packet<?>> takeSentPackets() {
        List<Packet<?>> taken = new ArrayList<>(sent);
        sent.clear();
        return taken;
    }

    /** handleMoveVehicle: the vehicle the player steers goes where the client moved it. */
    public void m_5659_(ServerboundMoveVehiclePacket packet) {
        Entity vehicle = f_9743_.m_20202_();
        if (vehicle != null && vehicle.m_6688_() == f_9743_) vehicle.m_7678_(packet.m_134203_(), packet.m_134204_(), packet.m_134205_(), packet.m_134206_(), packet.m_134207_());
    }

    /** handleMovePlayer: the server's player goes where its client moved it, on the ground or not as the client has it. */
    public void m_7185_(ServerboundMovePlayerPacket packet) {
        f_9743_.m_6034_(packet.x(), packet.y(), packet.z());
        f_9743_.m_6853_(packet.onGround());
    }

    /** The client's moves: the server's player walks, jumps and sprints by its input, and flies by its motion while the client flies it. */
    public void handlePlayerInput(ServerboundPlayerInputPacket packet) {
        f_9743_.f_20900_ = packet.xxa();
        f_9743_.f_20902_ = packet.zza();
        f_9743_.f_20899_ = packet.jumping();
        f_9743_.m_6858_(packet.sprinting());
        f_9743_.clientFlightMotion = packet.motion();
    }

    public void m_9953_() {
        f_9743_.m_146867_();
    }

    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        m_9780_(x, y, z, yRot, xRot, Set.of());
    }

    /** The player goes to the given place; the relative parts only shape the packet, which carries them as offsets from where the player was. */
    public void m_9780_(double x, double y, double z, float yRot, float xRot, Set<RelativeMovement> relative) {
        double fromX = relative.contains(RelativeMovement.X) ? f_9743_.m_20185_() : 0.0D;
        double fromY = relative.contains(RelativeMovement.Y) ? f_9743_.m_20186_() : 0.0D;
        double fromZ = relative.contains(RelativeMovement.Z) ? f_9743_.m_20189_() : 0.0D;
        float fromYRot = relative.contains(RelativeMovement.Y_ROT) ? f_9743_.m_146908_() : 0.0F;
        float fromXRot = relative.contains(RelativeMovement.X_ROT) ? f_9743_.m_146909_() : 0.0F;
        f_9743_.m_7678_(x, y, z, yRot, xRot);
        m_9829_(new ClientboundPlayerPositionPacket(x - fromX, y - fromY, z - fromZ, yRot - fromYRot, xRot - fromXRot, relative, ++awaitingTeleport));
    }
}
