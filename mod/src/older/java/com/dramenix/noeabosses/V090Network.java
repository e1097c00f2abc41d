/*
 * Owns the single v0.90 network channel and the helpers that send on it. register creates the
 * channel and binds each packet type to an id and a direction, with every handler run on the main
 * thread. The client-side helpers send action, rename and fusion-start requests to the server. The
 * server-side helpers push data syncs to a player and their trackers, fusion scenes to
 * participants and nearby players, and screen-opening packets to one player.
 */
package com.dramenix.noeabosses;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class V090Network {
    /**
     * Both sides accept only this exact string, so a client whose protocol string differs from the
     * server's is refused the channel.
     */
    private static final String PROTOCOL = "6";
    /**
     * Stays null until register runs, so every send helper depends on register having been called
     * first.
     */
    public static SimpleChannel CHANNEL;

    private V090Network() {
    }

    public static void register() {
        CHANNEL = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("noeabosses", "v090"))
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(version -> PROTOCOL.equals(version))
                .serverAcceptedVersions(version -> PROTOCOL.equals(version))
                .simpleChannel();
        // Ids are assigned by registration order, from 0 to 6. Both sides must register in the
        // same order, so reordering or inserting a packet changes the ids.
        int id = 0;
        CHANNEL.messageBuilder(V090ActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(V090ActionPacket::encode).decoder(V090ActionPacket::new)
                .consumerMainThread(V090ActionPacket::handle).add();
        CHANNEL.messageBuilder(V090SyncPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(V090SyncPacket::encode).decoder(V090SyncPacket::new)
                .consumerMainThread(V090SyncPacket::handle).add();
        CHANNEL.messageBuilder(OpenFusionExpertPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenFusionExpertPacket::encode).decoder(OpenFusionExpertPacket::new)
                .consumerMainThread(OpenFusionExpertPacket::handle).add();
        CHANNEL.messageBuilder(StartFusionExpertPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StartFusionExpertPacket::encode).decoder(StartFusionExpertPacket::new)
                .consumerMainThread(StartFusionExpertPacket::handle).add();
        CHANNEL.messageBuilder(FusionRenamePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FusionRenamePacket::encode).decoder(FusionRenamePacket::new)
                .consumerMainThread(FusionRenamePacket::handle).add();
        CHANNEL.messageBuilder(FusionSceneS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FusionSceneS2CPacket::encode).decoder(FusionSceneS2CPacket::new)
                .consumerMainThread(FusionSceneS2CPacket::handle).add();
        // The last registration uses id without incrementing it, so this packet gets id 6.
        CHANNEL.messageBuilder(OpenCharacterScreenPacket.class, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenCharacterScreenPacket::encode).decoder(OpenCharacterScreenPacket::new)
                .consumerMainThread(OpenCharacterScreenPacket::handle).add();
    }

    /**
     * Called from the client. The registered handler runs V090ActionPacket.handle on the server
     * main thread.
     */
    public static void request(V090Action action, int targetEntityId, int argument, int sequence) {
        CHANNEL.sendToServer(new V090ActionPacket(action, targetEntityId, argument, sequence));
    }


    public static void renameFusion(String name, int sequence) {
        CHANNEL.sendToServer(new FusionRenamePacket(name, sequence));
    }

    public static void sync(ServerPlayer player, V090Data data) {
        // The owner gets the packet with the flag set to true, and trackers get it with the flag
        // set to false. The tracking distributor does not include the entity itself, which is why
        // two sends are needed.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new V090SyncPacket(player.m_20148_(), true, data));
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player),
                new V090SyncPacket(player.m_20148_(), false, data));
    }

    public static void syncToObserver(ServerPlayer observer, ServerPlayer target, V090Data data) {
        // Reaches only the one observer, which covers a player who starts tracking after the last
        // broadcast sync.
        CHANNEL.sendTo(new V090SyncPacket(target.m_20148_(), false, data),
                observer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    public static void openCharacterScreen(ServerPlayer player, boolean initialCreator) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenCharacterScreenPacket(initialCreator));
    }

    public static void fusionScene(MinecraftServer server, FusionSceneS2CPacket packet) {
        // Compares squared distances to avoid a square root. 96 blocks squared is 9216.
        final double radiusSquared = 96.0 * 96.0;
        for (ServerPlayer observer : server.m_6846_().m_11314_()) {
            // Participants receive the scene wherever they are. Other players must be in the
            // dimension named by the packet and within 96 blocks of its origin.
            boolean participant = observer.m_20148_().equals(packet.left().uuid())
                    || observer.m_20148_().equals(packet.right().uuid());
            boolean nearby = observer.m_9236_().m_46472_().m_135782_().toString().equals(packet.dimension())
                    && observer.m_20275_(packet.originX(), packet.originY(), packet.originZ()) <= radiusSquared;
            if (participant || nearby) {
                CHANNEL.sendTo(packet, observer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
            }
        }
    }

    public static void openFusionExpert(ServerPlayer player, int sourceEntityId, long sourcePos,
                                        List<String> fighterIds, List<String> mobIds) {
        // The story-completion mask is computed on the server at send time and travels with the
        // screen data.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenFusionExpertPacket(sourceEntityId, sourcePos, TournamentStoryProgress.completedMask(player),
                        fighterIds, mobIds));
    }

    public static void startFusionExpert(int sourceEntityId, long sourcePos, String partnerKind,
                                         String partnerId, String method, int sequence,
                                         List<String> fiveWayFighterIds) {
        CHANNEL.sendToServer(new StartFusionExpertPacket(
                sourceEntityId, sourcePos, partnerKind, partnerId, method, sequence, fiveWayFighterIds));
    }

    /**
     * Convenience overload that sends an empty five-way fighter list.
     */
    public static void startFusionExpert(int sourceEntityId, long sourcePos, String partnerKind,
                                         String partnerId, String method, int sequence) {
        startFusionExpert(sourceEntityId, sourcePos, partnerKind, partnerId, method, sequence, List.of());
    }
}
