/*
 * Owns one Forge SimpleChannel for v0.95 messages. register builds it and assigns eleven message
 * types the discriminators 0 through 10, and the other methods wrap the sends for each type.
 * Client-to-server helpers use sendToServer. Server-to-client helpers reach one player, the player
 * plus everyone tracking them, or one observer's connection directly. register must run before any
 * send, because every helper reads CHANNEL, which is null until then.
 */
package com.dramenix.noeabosses;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class V095Network {
    /**
     * Client and server each accept only an exact match of this string, so peers holding a
     * different value cannot use this channel.
     */
    private static final String PROTOCOL = "6";
    /**
     * Null until register assigns it; every send helper depends on that assignment.
     */
    public static SimpleChannel CHANNEL;

    public static void register() {
        // Creates the channel named noeabosses:v095 with the exact-match version checks on both
        // sides.
        CHANNEL = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("noeabosses", "v095"))
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(PROTOCOL::equals)
                .serverAcceptedVersions(PROTOCOL::equals)
                .simpleChannel();
        // Each discriminator identifies a message type on the wire, so it must be unique within
        // the channel and agree on both sides. consumerMainThread runs every handler on the
        // receiving side's main thread, which lets handlers touch game state directly.
        CHANNEL.messageBuilder(V095TestActionC2S.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(V095TestActionC2S::encode)
                .decoder(V095TestActionC2S::new)
                .consumerMainThread(V095TestActionC2S::handle)
                .add();
        CHANNEL.messageBuilder(V095PolicySyncS2CPacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(V095PolicySyncS2CPacket::encode)
                .decoder(V095PolicySyncS2CPacket::new)
                .consumerMainThread(V095PolicySyncS2CPacket::handle)
                .add();
        CHANNEL.messageBuilder(FusionCompositionS2CPacket.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FusionCompositionS2CPacket::encode)
                .decoder(FusionCompositionS2CPacket::new)
                .consumerMainThread(FusionCompositionS2CPacket::handle)
                .add();
        CHANNEL.messageBuilder(DodgeCueS2CPacket.class, 3, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DodgeCueS2CPacket::encode)
                .decoder(DodgeCueS2CPacket::new)
                .consumerMainThread(DodgeCueS2CPacket::handle)
                .add();
        CHANNEL.messageBuilder(DestroyerStateS2CPacket.class, 4, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DestroyerStateS2CPacket::encode)
                .decoder(DestroyerStateS2CPacket::new)
                .consumerMainThread(DestroyerStateS2CPacket::handle)
                .add();
        CHANNEL.messageBuilder(DestroyerActionC2SPacket.class, 5, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DestroyerActionC2SPacket::encode)
                .decoder(DestroyerActionC2SPacket::new)
                .consumerMainThread(DestroyerActionC2SPacket::handle)
                .add();
        CHANNEL.messageBuilder(DestroyerAppearanceS2CPacket.class, 6, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DestroyerAppearanceS2CPacket::encode)
                .decoder(DestroyerAppearanceS2CPacket::new)
                .consumerMainThread(DestroyerAppearanceS2CPacket::handle)
                .add();
        CHANNEL.messageBuilder(ArmBandFusionRequestS2CPacket.class, 7, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ArmBandFusionRequestS2CPacket::encode)
                .decoder(ArmBandFusionRequestS2CPacket::new)
                .consumerMainThread(ArmBandFusionRequestS2CPacket::handle)
                .add();
        CHANNEL.messageBuilder(ArmBandFusionResponseC2SPacket.class, 8, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ArmBandFusionResponseC2SPacket::encode)
                .decoder(ArmBandFusionResponseC2SPacket::new)
                .consumerMainThread(ArmBandFusionResponseC2SPacket::handle)
                .add();
        CHANNEL.messageBuilder(CandyConversionS2CPacket.class, 9, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CandyConversionS2CPacket::encode)
                .decoder(CandyConversionS2CPacket::new)
                .consumerMainThread(CandyConversionS2CPacket::handle)
                .add();
        CHANNEL.messageBuilder(HakaiDeathPrankS2CPacket.class, 10, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HakaiDeathPrankS2CPacket::encode)
                .decoder(HakaiDeathPrankS2CPacket::new)
                .consumerMainThread(HakaiDeathPrankS2CPacket::handle)
                .add();
    }

    /**
     * Client-side send of the chosen test action to the server.
     */
    public static void request(V095TestAction action) {
        CHANNEL.sendToServer(new V095TestActionC2S(action));
    }

    /**
     * Sends the snapshot current at call time to this player only; a later policy change needs
     * another call.
     */
    public static void syncPolicy(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                V095PolicySyncS2CPacket.from(V095ServerPolicySnapshot.current()));
    }

    /**
     * Reaches the player and every client tracking them.
     */
    public static void syncFusion(ServerPlayer player, FusionCompositionSnapshot snapshot) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                new FusionCompositionS2CPacket(snapshot));
    }

    /**
     * Sends directly on the observer's own connection, so only that one client receives the
     * snapshot.
     */
    public static void syncFusionToObserver(ServerPlayer observer, FusionCompositionSnapshot snapshot) {
        CHANNEL.sendTo(new FusionCompositionS2CPacket(snapshot),
                observer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * The caller builds the packet, which goes to the player and everyone tracking them.
     */
    public static void syncDodge(ServerPlayer player, DodgeCueS2CPacket packet) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player), packet);
    }

    /**
     * Client-side request carrying the action, a source entity id and a sequence number chosen by
     * the caller.
     */
    public static void requestDestroyer(DestroyerAction action, int sourceEntityId,
                                        long sequence) {
        CHANNEL.sendToServer(new DestroyerActionC2SPacket(
                action, sourceEntityId, sequence));
    }

    /**
     * Destroyer state goes only to the owning player, not to trackers.
     */
    public static void syncDestroyer(ServerPlayer player, DestroyerStateS2CPacket packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Appearance is broadcast to the player and to every client tracking them.
     */
    public static void syncDestroyerAppearance(ServerPlayer player,
                                               DestroyerAppearanceS2CPacket packet) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> player),
                packet);
    }

    /**
     * Same appearance packet sent to a single observer's connection only.
     */
    public static void syncDestroyerAppearanceToObserver(ServerPlayer observer,
                                                         DestroyerAppearanceS2CPacket packet) {
        CHANNEL.sendTo(packet, observer.f_8906_.f_9742_, NetworkDirection.PLAY_TO_CLIENT);
    }

    /**
     * Delivers a fusion request prompt to the one target player.
     */
    public static void sendArmBandRequest(ServerPlayer player,
                                          ArmBandFusionRequestS2CPacket packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * Client-side reply to the request identified by requestId.
     */
    public static void respondArmBand(UUID requestId, boolean accepted) {
        CHANNEL.sendToServer(new ArmBandFusionResponseC2SPacket(requestId, accepted));
    }

    /**
     * Takes any entity; for a non-player entity, Forge's TRACKING_ENTITY_AND_SELF reaches only
     * clients that track it.
     */
    public static void syncCandyConversion(Entity entity,
                                           CandyConversionS2CPacket packet) {
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity),
                packet);
    }

    /**
     * Sends an empty-bodied packet to this player only.
     */
    public static void syncHakaiDeathPrank(ServerPlayer player) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new HakaiDeathPrankS2CPacket());
    }

    /**
     * Exposes the same string the channel compares during the version check.
     */
    public static String protocolVersion() {
        return PROTOCOL;
    }

    private V095Network() {}
}
