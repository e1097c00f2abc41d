/*
 * Owns the mod's SimpleChannel: register builds it and binds three message types, and sync
 * broadcasts a player's GammaData. CHANNEL stays null until register runs, so every send,
 * including those in the event handlers, depends on register having been called first. Customize
 * and open messages travel from client to server, and sync messages travel from server to client.
 */
package com.dramenix.noeabosses;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class GammaNetwork {
    /**
     * Both sides must report this same string, or the channel rejects the connection.
     */
    private static final String PROTOCOL = "5";
    public static SimpleChannel CHANNEL;

    private GammaNetwork() {
    }

    public static void register() {
        CHANNEL = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("noeabosses", "gamma"))
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(PROTOCOL::equals)
                .serverAcceptedVersions(PROTOCOL::equals)
                .simpleChannel();

        // The discriminators 0, 1 and 2 identify messages on the wire and must agree on client and
        // server.
        CHANNEL.messageBuilder(GammaCustomizePacket.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GammaCustomizePacket::encode)
                .decoder(GammaCustomizePacket::new)
                .consumerMainThread(GammaCustomizePacket::handle)
                .add();

        CHANNEL.messageBuilder(GammaSyncPacket.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GammaSyncPacket::encode)
                .decoder(GammaSyncPacket::new)
                .consumerMainThread(GammaSyncPacket::handle)
                .add();

        CHANNEL.messageBuilder(GammaOpenPacket.class, 2, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GammaOpenPacket::encode)
                .decoder(GammaOpenPacket::new)
                .consumerMainThread(GammaOpenPacket::handle)
                .add();
    }

    /**
     * Each packet gets its own copy, so later changes to data do not affect queued packets. Only
     * the owner can receive openScreen true; trackers always get false.
     */
    public static void sync(ServerPlayer player, GammaData data, boolean openScreen) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new GammaSyncPacket(player.m_20148_(), data.copy(), openScreen));
        CHANNEL.send(PacketDistributor.TRACKING_ENTITY.with(() -> player),
                new GammaSyncPacket(player.m_20148_(), data.copy(), false));
    }
}
