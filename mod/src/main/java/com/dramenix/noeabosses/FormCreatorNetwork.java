/*
 * Carries the form creator screen over a Forge SimpleChannel: the server sends the opening state
 * to one player, and the client sends save and purchase requests back. register must run before
 * open, save or purchase, because channel stays null until it does. open first repairs the
 * player's stored appearances against their character. It persists and syncs only when that repair
 * returns true, so the screen always opens on the repaired data.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.FormDesignerEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FormCreatorNetwork {
    /**
     * Both sides must report exactly this string; a client or server with any other value fails
     * the accepted-version checks below.
     */
    private static final String PROTOCOL = "5";
    private static SimpleChannel channel;

    public static void register() {
        channel = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("noeabosses", "form_creator"))
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(PROTOCOL::equals)
                .serverAcceptedVersions(PROTOCOL::equals)
                .simpleChannel();
        // Ids 0, 1 and 2 identify each message on the wire and must stay in step on client and
        // server; every handler runs on the main thread.
        channel.messageBuilder(OpenFormCreatorS2CPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenFormCreatorS2CPacket::encode)
                .decoder(OpenFormCreatorS2CPacket::new)
                .consumerMainThread(OpenFormCreatorS2CPacket::handle)
                .add();
        channel.messageBuilder(SaveCustomFormC2SPacket.class, 1, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SaveCustomFormC2SPacket::encode)
                .decoder(SaveCustomFormC2SPacket::new)
                .consumerMainThread(SaveCustomFormC2SPacket::handle)
                .add();
        channel.messageBuilder(PurchaseCustomFormC2SPacket.class, 2, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PurchaseCustomFormC2SPacket::encode)
                .decoder(PurchaseCustomFormC2SPacket::new)
                .consumerMainThread(PurchaseCustomFormC2SPacket::handle)
                .add();
    }

    public static void open(ServerPlayer player, FormDesignerEntity designer) {
        V090Data data = V090Data.getOrMigrate(player);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats != null
                && CustomFormService.sanitizeAppearances(stats.getCharacter(), data)) {
            V090Data.save(player, data);
            V090Network.sync(player, data);
        }
        // Floors the exact points and clamps at zero: 12.7 gives 12, and -0.5 floors to -1 and
        // becomes 0. Missing stats send 0.
        int trainingPoints = stats == null
                ? 0 : Math.max(0, (int) Math.floor(stats.getResources().getTrainingPointsExact()));
        // Only the target player receives this packet, carrying the designer's m_19879_ value, the
        // current tier, the points and the stored designs for tiers 1 and 2.
        channel.send(PacketDistributor.PLAYER.with(() -> player), new OpenFormCreatorS2CPacket(
                designer.m_19879_(), data.customFormTier, trainingPoints,
                CustomFormDesign.from(data, 1), CustomFormDesign.from(data, 2)));
    }

    public static void save(int designerId, int tier, CustomFormDesign design) {
        channel.sendToServer(new SaveCustomFormC2SPacket(designerId, tier, design));
    }

    public static void purchase(int designerId, int tier) {
        channel.sendToServer(new PurchaseCustomFormC2SPacket(designerId, tier));
    }

    private FormCreatorNetwork() {}
}
