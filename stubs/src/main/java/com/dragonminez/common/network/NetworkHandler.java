// Stand-in for the host mod's network channel: registers its sync messages and sends them to a player, the server or an entity's watchers
package com.dragonminez.common.network;

import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.C2S.CreateCharacterC2S;
import com.dragonminez.common.network.C2S.CreateTechniqueC2S;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.network.C2S.FlightModeC2S;
import com.dragonminez.common.network.C2S.FlyToggleC2S;
import com.dragonminez.common.network.C2S.KiChargeC2S;
import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.network.C2S.ImportTechniqueC2S;
import com.dragonminez.common.network.C2S.KiBlastC2S;
import com.dragonminez.common.network.C2S.TechniqueSlotC2S;
import com.dragonminez.common.network.C2S.SelectFormC2S;
import com.dragonminez.common.network.C2S.StartQuestC2S;
import com.dragonminez.common.network.C2S.StatsSyncC2S;
import com.dragonminez.common.network.C2S.TravelToPlanetC2S;
import com.dragonminez.common.network.C2S.TurnInQuestC2S;
import com.dragonminez.common.network.C2S.UpdateCharacterC2S;
import com.dragonminez.common.network.C2S.UpdateSkillC2S;
import com.dragonminez.common.network.S2C.AppearanceSyncS2C;
import com.dragonminez.common.network.S2C.MeleeAnimationS2C;
import com.dragonminez.common.network.S2C.OpenWishScreenS2C;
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
        INSTANCE.messageBuilder(OpenWishScreenS2C.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenWishScreenS2C::encode).decoder(OpenWishScreenS2C::new).consumerMainThread(OpenWishScreenS2C::handle).add();
        INSTANCE.messageBuilder(ExecuteActionC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ExecuteActionC2S::encode).decoder(ExecuteActionC2S::new).consumerMainThread(ExecuteActionC2S::handle).add();
        INSTANCE.messageBuilder(UpdateSkillC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(UpdateSkillC2S::encode).decoder(UpdateSkillC2S::new).consumerMainThread(UpdateSkillC2S::handle).add();
        INSTANCE.messageBuilder(GrantWishC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GrantWishC2S::encode).decoder(GrantWishC2S::new).consumerMainThread(GrantWishC2S::handle).add();
        INSTANCE.messageBuilder(SelectFormC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SelectFormC2S::encode).decoder(SelectFormC2S::new).consumerMainThread(SelectFormC2S::handle).add();
        INSTANCE.messageBuilder(TravelToPlanetC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TravelToPlanetC2S::encode).decoder(TravelToPlanetC2S::new).consumerMainThread(TravelToPlanetC2S::handle).add();
        INSTANCE.messageBuilder(FlyToggleC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FlyToggleC2S::encode).decoder(FlyToggleC2S::new).consumerMainThread(FlyToggleC2S::handle).add();
        INSTANCE.messageBuilder(FlightModeC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FlightModeC2S::encode).decoder(FlightModeC2S::new).consumerMainThread(FlightModeC2S::handle).add();
        INSTANCE.messageBuilder(KiChargeC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(KiChargeC2S::encode).decoder(KiChargeC2S::new).consumerMainThread(KiChargeC2S::handle).add();
        INSTANCE.messageBuilder(CreateTechniqueC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CreateTechniqueC2S::encode).decoder(CreateTechniqueC2S::new).consumerMainThread(CreateTechniqueC2S::handle).add();
        INSTANCE.messageBuilder(ImportTechniqueC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(ImportTechniqueC2S::encode).decoder(ImportTechniqueC2S::new).consumerMainThread(ImportTechniqueC2S::handle).add();
        INSTANCE.messageBuilder(StatsSyncC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StatsSyncC2S::encode).decoder(StatsSyncC2S::new).consumerMainThread(StatsSyncC2S::handle).add();
        INSTANCE.messageBuilder(UpdateCharacterC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(UpdateCharacterC2S::encode).decoder(UpdateCharacterC2S::new).consumerMainThread(UpdateCharacterC2S::handle).add();
        INSTANCE.messageBuilder(CombatAttackRequestC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CombatAttackRequestC2S::encode).decoder(CombatAttackRequestC2S::new).consumerMainThread(CombatAttackRequestC2S::handle).add();
        INSTANCE.messageBuilder(CreateCharacterC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CreateCharacterC2S::encode).decoder(CreateCharacterC2S::new).consumerMainThread(CreateCharacterC2S::handle).add();
        INSTANCE.messageBuilder(KiBlastC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(KiBlastC2S::encode).decoder(KiBlastC2S::new).consumerMainThread(KiBlastC2S::handle).add();
        INSTANCE.messageBuilder(TechniqueSlotC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TechniqueSlotC2S::encode).decoder(TechniqueSlotC2S::new).consumerMainThread(TechniqueSlotC2S::handle).add();
        INSTANCE.messageBuilder(StartQuestC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(StartQuestC2S::encode).decoder(StartQuestC2S::new).consumerMainThread(StartQuestC2S::handle).add();
        INSTANCE.messageBuilder(TurnInQuestC2S.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TurnInQuestC2S::encode).decoder(TurnInQuestC2S::new).consumerMainThread(TurnInQuestC2S::handle).add();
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
