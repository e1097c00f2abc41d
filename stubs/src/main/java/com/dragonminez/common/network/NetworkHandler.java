// Stand-in for the host mod's network channel: registers its sync messages and sends them to a player, the server or an entity's watchers
package com.dragonminez.common.network;

import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.network.S2C.AppearanceSyncS2C;
import com.dragonminez.common.network.S2C.MeleeAnimationS2C;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.network.S2C.SyncQuestRegistryS2C;
import com.dragonminez.common.network.S2C.SyncServerConfigS2C;
import com.dragonminez.common.network.S2C.TriggerAnimationS2C;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public class NetworkHandler {
    private static final String VERSION = "1";
    public static final SimpleChannel INSTANCE = NetworkRegistry.ChannelBuilder
            .named(ResourceLocation.fromNamespaceAndPath("dragonminez", "main"))
            .networkProtocolVersion(() -> VERSION)
            .clientAcceptedVersions(VERSION::equals)
            .serverAcceptedVersions(VERSION::equals)
            .simpleChannel();

    static {
        int id = 0;
        INSTANCE.messageBuilder(StatsSyncS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StatsSyncS2C::encode).decoder(StatsSyncS2C::new).consumerMainThread(StatsSyncS2C::handle).add();
        INSTANCE.messageBuilder(ResourceSyncS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ResourceSyncS2C::encode).decoder(ResourceSyncS2C::new).consumerMainThread(ResourceSyncS2C::handle).add();
        INSTANCE.messageBuilder(ProgressionSyncS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(ProgressionSyncS2C::encode).decoder(ProgressionSyncS2C::new).consumerMainThread(ProgressionSyncS2C::handle).add();
        INSTANCE.messageBuilder(AppearanceSyncS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AppearanceSyncS2C::encode).decoder(AppearanceSyncS2C::new).consumerMainThread(AppearanceSyncS2C::handle).add();
        INSTANCE.messageBuilder(MeleeAnimationS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(MeleeAnimationS2C::encode).decoder(MeleeAnimationS2C::new).consumerMainThread(MeleeAnimationS2C::handle).add();
        INSTANCE.messageBuilder(TriggerAnimationS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TriggerAnimationS2C::encode).decoder(TriggerAnimationS2C::new).consumerMainThread(TriggerAnimationS2C::handle).add();
        INSTANCE.messageBuilder(SyncServerConfigS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncServerConfigS2C::encode).decoder(SyncServerConfigS2C::new).consumerMainThread(SyncServerConfigS2C::handle).add();
        INSTANCE.messageBuilder(SyncQuestRegistryS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SyncQuestRegistryS2C::encode).decoder(SyncQuestRegistryS2C::new).consumerMainThread(SyncQuestRegistryS2C::handle).add();
        INSTANCE.messageBuilder(ExecuteActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ExecuteActionC2S::encode).decoder(ExecuteActionC2S::new).consumerMainThread(ExecuteActionC2S::handle).add();
    }

    public static <M> void sendToPlayer(M message, ServerPlayer player) {
        INSTANCE.send(PacketDistributor.PLAYER.with(() -> player), message);
    }

    public static <M> void sendToServer(M message) {
        INSTANCE.sendToServer(message);
    }

    public static <M> void sendToTrackingEntityAndSelf(M message, Entity entity) {
        INSTANCE.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), message);
    }
}
