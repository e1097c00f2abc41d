/*
 * Sets up the network channel for the boss configuration screen and sends its two packets. The
 * server calls open to send a player the boss entity id with its current power, strength and max
 * health. The client calls configure to send edited values back for that entity id. register has
 * to run before either call, since the static channel stays null until then.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.NoeaEncounterEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class NoeaBossConfigNetwork {
    /**
     * Client and server both accept only this exact string, so a mismatch refuses the channel.
     */
    private static final String PROTOCOL = "1";
    private static SimpleChannel channel;

    private NoeaBossConfigNetwork() {
    }

    public static void register() {
        channel = NetworkRegistry.ChannelBuilder.named(
                        ResourceLocation.fromNamespaceAndPath(NoeaBossesMod.MOD_ID, "noea_boss_config"))
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(PROTOCOL::equals)
                .serverAcceptedVersions(PROTOCOL::equals)
                .simpleChannel();
        // The indices 0 and 1 identify each packet type on the wire and must match on both sides.
        channel.messageBuilder(OpenNoeaBossConfigS2CPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenNoeaBossConfigS2CPacket::encode)
                .decoder(OpenNoeaBossConfigS2CPacket::new)
                .consumerMainThread(OpenNoeaBossConfigS2CPacket::handle)
                .add();
        channel.messageBuilder(ConfigureNoeaBossC2SPacket.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ConfigureNoeaBossC2SPacket::encode)
                .decoder(ConfigureNoeaBossC2SPacket::new)
                .consumerMainThread(ConfigureNoeaBossC2SPacket::handle)
                .add();
    }

    public static void open(ServerPlayer player, NoeaEncounterEntity noea) {
        // Sends only to the given player, using the entity's id so the reply can name the same
        // boss.
        channel.send(PacketDistributor.PLAYER.with(() -> player),
                new OpenNoeaBossConfigS2CPacket(noea.m_19879_(), noea.getConfiguredPower(),
                        noea.getConfiguredStrength(), noea.getConfiguredMaxHealth()));
    }

    public static void configure(int entityId, int power, double strength, double maxHealth) {
        channel.sendToServer(new ConfigureNoeaBossC2SPacket(entityId, power, strength, maxHealth));
    }
}
