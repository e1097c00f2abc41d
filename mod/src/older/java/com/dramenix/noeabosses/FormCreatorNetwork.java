/*
 * Sets up a versioned Forge network channel for the form creator and sends its three messages: a
 * server-to-client open packet, plus two client-to-server packets for saving and purchasing a
 * custom form design. register must run once before open, save or purchase, since all three use
 * the channel it stores. open cleans the player's stored appearances, saves and syncs them if
 * anything changed, then sends the tier, training points and both design slots to that player.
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
    private static final String PROTOCOL = "4";
    /**
     * Null until register runs.
     */
    private static SimpleChannel channel;

    public static void register() {
        // Both sides accept only the exact protocol string, so a peer with a different PROTOCOL
        // value is refused.
        channel = NetworkRegistry.ChannelBuilder
            .named(ResourceLocation.fromNamespaceAndPath("noeabosses", "form_creator"))
            .networkProtocolVersion(() -> PROTOCOL)
            .clientAcceptedVersions(PROTOCOL::equals)
            .serverAcceptedVersions(PROTOCOL::equals)
            .simpleChannel();
        // Message ids 0, 1 and 2 must match on client and server; each handler runs on the main
        // thread.
        channel.messageBuilder(OpenFormCreatorS2CPacket.class, 0, NetworkDirection.PLAY_TO_CLIENT)
            .encoder(OpenFormCreatorS2CPacket::encode).decoder(OpenFormCreatorS2CPacket::new)
            .consumerMainThread(OpenFormCreatorS2CPacket::handle).add();
        channel.messageBuilder(SaveCustomFormC2SPacket.class, 1, NetworkDirection.PLAY_TO_SERVER)
            .encoder(SaveCustomFormC2SPacket::encode).decoder(SaveCustomFormC2SPacket::new)
            .consumerMainThread(SaveCustomFormC2SPacket::handle).add();
        channel.messageBuilder(PurchaseCustomFormC2SPacket.class, 2, NetworkDirection.PLAY_TO_SERVER)
            .encoder(PurchaseCustomFormC2SPacket::encode).decoder(PurchaseCustomFormC2SPacket::new)
            .consumerMainThread(PurchaseCustomFormC2SPacket::handle).add();
    }

    public static void open(ServerPlayer player, FormDesignerEntity designer) {
        V090Data data = V090Data.getOrMigrate(player);
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        // Saving and syncing happen only when sanitizeAppearances reports a change, and are
        // skipped when stats are missing.
        if (stats != null && CustomFormService.sanitizeAppearances(stats.getCharacter(), data)) {
            V090Data.save(player, data);
            V090Network.sync(player, data);
        }
        // Training points are floored and clamped at zero, so 12.7 gives 12 and -3.0 gives 0;
        // missing stats give 0.
        int tp = stats == null ? 0 : Math.max(0, (int) Math.floor(stats.getResources().getTrainingPoints()));
        channel.send(PacketDistributor.PLAYER.with(() -> player), new OpenFormCreatorS2CPacket(designer.m_19879_(), data.customFormTier, tp,
            CustomFormDesign.from(data, 1), CustomFormDesign.from(data, 2)));
    }

    /**
     * Client side: sends the edited design for the given tier and designer entity id to the
     * server.
     */
    public static void save(int entityId, int tier, CustomFormDesign design) {
        channel.sendToServer(new SaveCustomFormC2SPacket(entityId, tier, design));
    }

    public static void purchase(int entityId, int tier) {
        channel.sendToServer(new PurchaseCustomFormC2SPacket(entityId, tier));
    }

    private FormCreatorNetwork() {}
}
