/*
 * Owns the mod's SimpleChannel: register builds it and binds seven packet types to fixed ids and
 * directions, and the static senders wrap each packet. Client code uses request, renameFusion and
 * startFusionExpert to send to the server; server code uses sync, syncToObserver,
 * openCharacterScreen, fusionScene and openFusionExpert to send to clients. CHANNEL stays null
 * until register runs, so every sender depends on register being called first.
 */
package com.dramenix.noeabosses;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class V090Network {
    /**
     * Both client and server accept only this exact string, so a peer built with any other value
     * is refused on this channel.
     */
    private static final String PROTOCOL = "8-dmz22-dev6";
    /**
     * Public and mutable; assigned only in register and read by every sender below.
     */
    public static SimpleChannel CHANNEL;

    public static void register() {
        CHANNEL = NetworkRegistry.ChannelBuilder.named(
                ResourceLocation.fromNamespaceAndPath("noeabosses", "v090"))
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(PROTOCOL::equals)
                .serverAcceptedVersions(PROTOCOL::equals)
                .simpleChannel();
        // The ids 0 to 6 and their directions must be identical on both sides; consumerMainThread
        // makes each handler run on the main thread instead of the network thread.
        CHANNEL.messageBuilder(V090ActionPacket.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(V090ActionPacket::encode).decoder(V090ActionPacket::new)
                .consumerMainThread(V090ActionPacket::handle).add();
        CHANNEL.messageBuilder(V090SyncPacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(V090SyncPacket::encode).decoder(V090SyncPacket::new)
                .consumerMainThread(V090SyncPacket::handle).add();
        CHANNEL.messageBuilder(OpenFusionExpertPacket.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenFusionExpertPacket::encode).decoder(OpenFusionExpertPacket::new)
                .consumerMainThread(OpenFusionExpertPacket::handle).add();
        CHANNEL.messageBuilder(StartFusionExpertPacket.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StartFusionExpertPacket::encode).decoder(StartFusionExpertPacket::new)
                .consumerMainThread(StartFusionExpertPacket::handle).add();
        CHANNEL.messageBuilder(FusionRenamePacket.class, 4, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FusionRenamePacket::encode).decoder(FusionRenamePacket::new)
                .consumerMainThread(FusionRenamePacket::handle).add();
        CHANNEL.messageBuilder(FusionSceneS2CPacket.class, 5, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FusionSceneS2CPacket::encode).decoder(FusionSceneS2CPacket::new)
                .consumerMainThread(FusionSceneS2CPacket::handle).add();
        CHANNEL.messageBuilder(OpenCharacterScreenPacket.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenCharacterScreenPacket::encode)
                .decoder(OpenCharacterScreenPacket::new)
                .consumerMainThread(OpenCharacterScreenPacket::handle).add();
    }

    /**
     * Client-side sender; the sequence number is passed through unchanged for the server handler
     * to use.
     */
    public static void request(V090Action action, int targetEntityId, int argument, int sequence) {
        CHANNEL.sendToServer(new V090ActionPacket(action, targetEntityId, argument, sequence));
    }

    public static void renameFusion(String name, int sequence) {
        CHANNEL.sendToServer(new FusionRenamePacket(name, sequence));
    }

    /**
     * Two packets go out: the player gets a copy with the flag set to true, and everyone tracking
     * the player gets one with false. TRACKING_ENTITY does not include the player, so the player
     * never receives both.
     */
    public static void sync(ServerPlayer player, V090Data data) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new V090SyncPacket(player.m_20148_(), true, data));
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player),
                new V090SyncPacket(player.m_20148_(), false, data));
    }

    /**
     * Sends straight to one observer's connection, for when that observer starts tracking the
     * target and has not received the data yet.
     */
    public static void syncToObserver(ServerPlayer observer, ServerPlayer target, V090Data data) {
        CHANNEL.sendTo(new V090SyncPacket(target.m_20148_(), false, data),
                observer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    public static void openCharacterScreen(ServerPlayer player, boolean initialCreator) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenCharacterScreenPacket(initialCreator));
    }

    /**
     * Participants, matched by UUID, always receive the scene wherever they are. Other players
     * must be in the dimension whose key string equals packet.dimension() and within the squared
     * radius. Example: a value of 8100 (90 squared) passes because 8100 <= 9216, while 10000 (100
     * squared) is skipped.
     */
    public static void fusionScene(MinecraftServer server, FusionSceneS2CPacket packet) {
        // Compared against the value from m_20275_, so the limit is 96 squared rather than 96.
        double radiusSquared = 96d * 96d;
        for (ServerPlayer observer : server.m_6846_().m_11314_()) {
            boolean participant = observer.m_20148_().equals(packet.left().uuid()) || observer.m_20148_().equals(packet.right().uuid());
            boolean nearby = observer.m_9236_().m_46472_().m_135782_().toString().equals(packet.dimension()) && observer.m_20275_(packet.originX(), packet.originY(), packet.originZ()) <= radiusSquared;
            if (participant || nearby)
                CHANNEL.sendTo(packet, observer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
        }
    }

    /**
     * The completed-story mask is computed on the server when the packet is sent, so the screen
     * shows progress as of that moment.
     */
    public static void openFusionExpert(ServerPlayer player, int sourceEntityId, long sourcePos,
                                        java.util.List<String> fighterIds, java.util.List<String> mobIds) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenFusionExpertPacket(sourceEntityId, sourcePos,
                        TournamentStoryProgress.completedMask(player), fighterIds, mobIds));
    }

    public static void startFusionExpert(int sourceEntityId, long sourcePos, String partnerKind,
                                         String partnerId, String method, int sequence,
                                         java.util.List<String> fiveWayFighterIds) {
        CHANNEL.sendToServer(new StartFusionExpertPacket(
                sourceEntityId, sourcePos, partnerKind, partnerId, method, sequence,
                fiveWayFighterIds));
    }

    /**
     * Overload for starts that do not use the five-way list; it passes an empty immutable list.
     */
    public static void startFusionExpert(int sourceEntityId, long sourcePos, String partnerKind,
                                         String partnerId, String method, int sequence) {
        startFusionExpert(sourceEntityId, sourcePos, partnerKind, partnerId, method,
                sequence, java.util.List.of());
    }

    private V090Network() {}
}
