/*
 * Owns one shared network channel for the mod's deep-space, wish, combat, planet and treasure
 * messages, registers every message type on it, and exposes static helpers that build and send
 * those messages. register must run before any helper, because each helper reads the static
 * channel field, which stays null until then. Server-side helpers take a ServerPlayer or entity
 * and pick the recipients: one player, the clients tracking an entity, or those clients plus the
 * player itself. Client-side helpers wrap their arguments in a request object and call
 * sendToServer. Each message class supplies its own encoder, decoder and handler; this class only
 * wires them to the channel and chooses who receives what.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpaceAsteroidEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class DeepSpaceNetwork {
    /**
     * Set only by register. Every send helper dereferences it, so calling any helper before
     * register throws a NullPointerException.
     */
    private static SimpleChannel channel;
    /**
     * Both accepted-version checks below compare against this string exactly, so a client and
     * server holding different values refuse the channel. Change it together with any change to
     * the message list or a wire format, or mismatched builds would still connect and then misread
     * packets.
     */
    private static final String PROTOCOL = "32";

    private DeepSpaceNetwork() {}

    /**
     * Builds the noeabosses:deep_space channel and then registers 43 message types in a fixed
     * order. Client and server must both run this same code, because the message ids exist only
     * through that order and are not sent with any name.
     */
    public static void register() {
        channel = NetworkRegistry.ChannelBuilder
                .named(ResourceLocation.fromNamespaceAndPath("noeabosses", "deep_space"))
                .networkProtocolVersion(() -> PROTOCOL)
                .clientAcceptedVersions(version -> PROTOCOL.equals(version))
                .serverAcceptedVersions(version -> PROTOCOL.equals(version))
                .simpleChannel();
        // Discriminators come from this counter in registration order: 0 for the environment
        // packet, up to 42 for the treasure locator signal. Inserting or reordering a registration
        // shifts every later id. The final registration reads id without incrementing, so a
        // message added after it must advance the counter first, or it would reuse 42.
        int id = 0;
        // The direction controls which side may receive a type: PLAY_TO_CLIENT types are decoded
        // and handled only on clients, PLAY_TO_SERVER types only on the server. consumerMainThread
        // queues the handler onto the receiving side's main thread, so handlers can touch world or
        // client state without their own synchronization.
        channel.messageBuilder(DeepSpaceEnvironmentPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DeepSpaceEnvironmentPacket::encode)
                .decoder(DeepSpaceEnvironmentPacket::new)
                .consumerMainThread(DeepSpaceEnvironmentPacket::handle)
                .add();
        // This server-bound type (id 1) is the one requestPlanetEntry sends.
        channel.messageBuilder(DeepSpaceEnterPlanetPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(DeepSpaceEnterPlanetPacket::encode)
                .decoder(DeepSpaceEnterPlanetPacket::new)
                .consumerMainThread(DeepSpaceEnterPlanetPacket::handle)
                .add();
        channel.messageBuilder(SuperDragonBallRadarPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SuperDragonBallRadarPacket::encode)
                .decoder(SuperDragonBallRadarPacket::new)
                .consumerMainThread(SuperDragonBallRadarPacket::handle)
                .add();
        // Trail state uses two separate types: this server-bound one (id 3) is built by
        // updateFlightTrail, and the client-bound one after it (id 4) by broadcastTrail and
        // broadcastDashEffect.
        channel.messageBuilder(FlightTrailStateC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FlightTrailStateC2SPacket::encode)
                .decoder(FlightTrailStateC2SPacket::new)
                .consumerMainThread(FlightTrailStateC2SPacket::handle)
                .add();
        channel.messageBuilder(FlightTrailStateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(FlightTrailStateS2CPacket::encode)
                .decoder(FlightTrailStateS2CPacket::new)
                .consumerMainThread(FlightTrailStateS2CPacket::handle)
                .add();
        channel.messageBuilder(SuperShenronOpenWishPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(SuperShenronOpenWishPacket::encode)
                .decoder(SuperShenronOpenWishPacket::new)
                .consumerMainThread(SuperShenronOpenWishPacket::handle)
                .add();
        channel.messageBuilder(SuperShenronWishPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(SuperShenronWishPacket::encode)
                .decoder(SuperShenronWishPacket::new)
                .consumerMainThread(SuperShenronWishPacket::handle)
                .add();
        channel.messageBuilder(DeepSpaceLandmarksPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DeepSpaceLandmarksPacket::encode)
                .decoder(DeepSpaceLandmarksPacket::new)
                .consumerMainThread(DeepSpaceLandmarksPacket::handle)
                .add();
        channel.messageBuilder(DeepSpaceMoonStatePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(DeepSpaceMoonStatePacket::encode).decoder(DeepSpaceMoonStatePacket::new)
                .consumerMainThread(DeepSpaceMoonStatePacket::handle).add();
        channel.messageBuilder(CosmicVisualEffectPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CosmicVisualEffectPacket::encode).decoder(CosmicVisualEffectPacket::new)
                .consumerMainThread(CosmicVisualEffectPacket::handle).add();
        channel.messageBuilder(FlyClashRequestPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(FlyClashRequestPacket::encode).decoder(FlyClashRequestPacket::new)
                .consumerMainThread(FlyClashRequestPacket::handle).add();
        channel.messageBuilder(StellarHeatS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(StellarHeatS2CPacket::encode).decoder(StellarHeatS2CPacket::new)
                .consumerMainThread(StellarHeatS2CPacket::handle).add();
        channel.messageBuilder(AsteroidRemovalS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AsteroidRemovalS2CPacket::encode).decoder(AsteroidRemovalS2CPacket::new)
                .consumerMainThread(AsteroidRemovalS2CPacket::handle).add();
        // The close-range combat request (id 13) and pulse (id 14) travel to the server, and the
        // state reply (id 15) travels back to a single viewer through syncCloseRangeCombat.
        channel.messageBuilder(CloseRangeCombatRequestC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CloseRangeCombatRequestC2SPacket::encode).decoder(CloseRangeCombatRequestC2SPacket::new)
                .consumerMainThread(CloseRangeCombatRequestC2SPacket::handle).add();
        channel.messageBuilder(CloseRangeCombatPulseC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(CloseRangeCombatPulseC2SPacket::encode).decoder(CloseRangeCombatPulseC2SPacket::new)
                .consumerMainThread(CloseRangeCombatPulseC2SPacket::handle).add();
        channel.messageBuilder(CloseRangeCombatStateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CloseRangeCombatStateS2CPacket::encode).decoder(CloseRangeCombatStateS2CPacket::new)
                .consumerMainThread(CloseRangeCombatStateS2CPacket::handle).add();
        channel.messageBuilder(CombatAbilityStatusS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CombatAbilityStatusS2CPacket::encode).decoder(CombatAbilityStatusS2CPacket::new)
                .consumerMainThread(CombatAbilityStatusS2CPacket::handle).add();
        // The grab action (id 17) is sent from sendGrabAction. Its client-bound counterpart (id
        // 18) goes out only through syncGrabState's distance loop.
        channel.messageBuilder(GrabActionC2SPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GrabActionC2SPacket::encode).decoder(GrabActionC2SPacket::new)
                .consumerMainThread(GrabActionC2SPacket::handle).add();
        channel.messageBuilder(GrabStateS2CPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GrabStateS2CPacket::encode).decoder(GrabStateS2CPacket::new)
                .consumerMainThread(GrabStateS2CPacket::handle).add();
        channel.messageBuilder(VoidThreatPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(VoidThreatPacket::encode).decoder(VoidThreatPacket::new)
                .consumerMainThread(VoidThreatPacket::handle).add();
        channel.messageBuilder(AtmospherePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(AtmospherePacket::encode).decoder(AtmospherePacket::new)
                .consumerMainThread(AtmospherePacket::handle).add();
        channel.messageBuilder(PlanetSkyPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlanetSkyPacket::encode).decoder(PlanetSkyPacket::new)
                .consumerMainThread(PlanetSkyPacket::handle).add();
        channel.messageBuilder(GalaxyRequestPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(GalaxyRequestPacket::encode).decoder(GalaxyRequestPacket::new)
                .consumerMainThread(GalaxyRequestPacket::handle).add();
        channel.messageBuilder(GalaxySnapshotPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(GalaxySnapshotPacket::encode).decoder(GalaxySnapshotPacket::new)
                .consumerMainThread(GalaxySnapshotPacket::handle).add();
        channel.messageBuilder(PodMotionPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PodMotionPacket::encode).decoder(PodMotionPacket::new)
                .consumerMainThread(PodMotionPacket::handle).add();
        channel.messageBuilder(PlanetWrapPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlanetWrapPacket::encode).decoder(PlanetWrapPacket::new)
                .consumerMainThread(PlanetWrapPacket::handle).add();
        channel.messageBuilder(CelestialDestructionPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(CelestialDestructionPacket::encode).decoder(CelestialDestructionPacket::new)
                .consumerMainThread(CelestialDestructionPacket::handle).add();
        channel.messageBuilder(PlanetRenamePacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PlanetRenamePacket::encode).decoder(PlanetRenamePacket::new)
                .consumerMainThread(PlanetRenamePacket::handle).add();
        channel.messageBuilder(PlanetNamePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlanetNamePacket::encode).decoder(PlanetNamePacket::new)
                .consumerMainThread(PlanetNamePacket::handle).add();
        channel.messageBuilder(WildlifeAppearancePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(WildlifeAppearancePacket::encode).decoder(WildlifeAppearancePacket::new)
                .consumerMainThread(WildlifeAppearancePacket::handle).add();
        channel.messageBuilder(RealisticProfilePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(RealisticProfilePacket::encode).decoder(RealisticProfilePacket::new)
                .consumerMainThread(RealisticProfilePacket::handle).add();
        channel.messageBuilder(PlanetWindPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlanetWindPacket::encode).decoder(PlanetWindPacket::new)
                .consumerMainThread(PlanetWindPacket::handle).add();
        channel.messageBuilder(PlanetMissionPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PlanetMissionPacket::encode).decoder(PlanetMissionPacket::new)
                .consumerMainThread(PlanetMissionPacket::handle).add();
        channel.messageBuilder(PlanetMissionActionPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PlanetMissionActionPacket::encode).decoder(PlanetMissionActionPacket::new)
                .consumerMainThread(PlanetMissionActionPacket::handle).add();
        channel.messageBuilder(HakaiGrabPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HakaiGrabPacket::encode).decoder(HakaiGrabPacket::new)
                .consumerMainThread(HakaiGrabPacket::handle).add();
        channel.messageBuilder(HellSneakPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(HellSneakPacket::encode).decoder(HellSneakPacket::new)
                .consumerMainThread(HellSneakPacket::handle).add();
        // The body wish (id 36) goes to the server. The options list (id 37) is the
        // server-to-client message that bodyOptions fills.
        channel.messageBuilder(BodyWishPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(BodyWishPacket::encode).decoder(BodyWishPacket::new)
                .consumerMainThread(BodyWishPacket::handle).add();
        channel.messageBuilder(BodyWishOptionsPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(BodyWishOptionsPacket::encode).decoder(BodyWishOptionsPacket::new)
                .consumerMainThread(BodyWishOptionsPacket::handle).add();
        // The hakai hold request (id 38) is sent from sendHakaiHold. The ready message (id 39)
        // returns through hakaiReady or broadcastHakaiReady.
        channel.messageBuilder(HakaiHoldPacket.class, id++, NetworkDirection.PLAY_TO_SERVER)
                .encoder(HakaiHoldPacket::encode).decoder(HakaiHoldPacket::new)
                .consumerMainThread(HakaiHoldPacket::handle).add();
        channel.messageBuilder(HakaiReadyPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(HakaiReadyPacket::encode).decoder(HakaiReadyPacket::new)
                .consumerMainThread(HakaiReadyPacket::handle).add();
        channel.messageBuilder(PodWakePacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PodWakePacket::encode).decoder(PodWakePacket::new)
                .consumerMainThread(PodWakePacket::handle).add();
        channel.messageBuilder(TreasureTransferPacket.class, id++, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TreasureTransferPacket::encode).decoder(TreasureTransferPacket::new)
                .consumerMainThread(TreasureTransferPacket::handle).add();
        // Last registration, with id 42. It is sent both by locatorSignal and by locatorSignalTo.
        channel.messageBuilder(TreasureLocatorSignalPacket.class, id, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TreasureLocatorSignalPacket::encode).decoder(TreasureLocatorSignalPacket::new)
                .consumerMainThread(TreasureLocatorSignalPacket::handle).add();
    }

    /**
     * Like the other PLAYER-distributor helpers, this sends an already built packet only over the
     * given player's own connection; clients tracking that player see nothing.
     */
    public static void podWake(ServerPlayer viewer, PodWakePacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}
    public static void treasureTransfer(ServerPlayer viewer, TreasureTransferPacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}

    /** Sends a Locator signal to the player and everyone tracking them. */
    public static void locatorSignal(ServerPlayer viewer, TreasureLocatorSignalPacket packet) {channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> viewer), packet);}
    /**
     * Same packet type as locatorSignal, but this one uses the PLAYER distributor, so only the
     * given player receives it and trackers do not.
     */
    public static void locatorSignalTo(ServerPlayer viewer, TreasureLocatorSignalPacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}
    public static void hakaiGrab(ServerPlayer viewer, HakaiGrabPacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}

    /** Holder (or release). Actor = the player. */
    public static void sendHakaiHold(int action, int selected) {channel.sendToServer(new HakaiHoldPacket(action, selected));}

    /** Readiness goes both ways: the server confirms to the local
     *  holder, and broadcasts it so everyone renders the channel. */
    public static void hakaiReady(ServerPlayer viewer, HakaiReadyPacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}
    /**
     * Builds the packet from the holder's UUID and the flag rather than taking a ready packet.
     * TRACKING_ENTITY_AND_SELF reaches the holder's own client as well as every client tracking
     * the holder.
     */
    public static void broadcastHakaiReady(ServerPlayer holder, boolean ready) {channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> holder),
            new HakaiReadyPacket(holder.getUUID(), ready));}
    public static void mission(ServerPlayer viewer, PlanetMissionPacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}
    /**
     * Client-side helpers like this one go through the local client's connection via sendToServer,
     * so they belong in client code. Here the mission key and action code are wrapped unchanged.
     */
    public static void missionAction(long mission, int action) {channel.sendToServer(new PlanetMissionActionPacket(mission, action));}
    public static void wind(ServerPlayer viewer, PlanetWindPacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}
    public static void wildlife(ServerPlayer viewer, WildlifeAppearancePacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}
    public static void realism(ServerPlayer viewer, RealisticProfilePacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}
    public static void renamePlanet(long planet, String name) {channel.sendToServer(new PlanetRenamePacket(planet, name));}
    public static void planetName(ServerPlayer viewer, PlanetNamePacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}
    public static void planetWrap(ServerPlayer viewer, PlanetWrapPacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}
    public static void destruction(ServerPlayer viewer, CelestialDestructionPacket packet) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }
    public static void podMotion(ServerPlayer viewer, PodMotionPacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}
    public static void atmosphere(ServerPlayer viewer, AtmospherePacket packet) {channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);}
    public static void galaxyRequest(int action, long star) {channel.sendToServer(new GalaxyRequestPacket(action, star));}

    public static void galaxySnapshot(ServerPlayer viewer, GalaxySnapshotPacket packet) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }
    public static void planetSky(ServerPlayer viewer, PlanetSkyPacket packet) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }

    /**
     * Builds the packet from the bare intensity value, unlike the neighbouring helpers that
     * receive a finished packet, and sends it to the viewer alone.
     */
    public static void voidThreat(ServerPlayer viewer, int intensity) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer), new VoidThreatPacket(intensity));
    }

    /**
     * Short form for callers without a body kind or planet. It forwards bodyKind 0 and planet 0L,
     * so the client receives those zeros in the packet. When inside is true, the surface sky sync
     * also runs with planet 0.
     */
    public static void sync(ServerPlayer viewer, boolean inside, int palette, int difficulty, long seed) {
        sync(viewer, inside, palette, difficulty, seed, 0, 0L);
    }

    /**
     * Sends the environment packet first. Only then, and only when inside is true, does it call
     * DeepSpaceEvents.syncSurfaceSky for the same planet, so anything that call sends reaches the
     * client after the environment. When inside is false, no sky sync happens here.
     */
    public static void sync(
            ServerPlayer viewer,
            boolean inside,
            int palette,
            int difficulty,
            long seed,
            int bodyKind,
            long planet
    ) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer),
                new DeepSpaceEnvironmentPacket(inside, palette, difficulty, seed, bodyKind, planet));
        if (inside) DeepSpaceEvents.syncSurfaceSky(viewer, planet);
    }

    public static void requestPlanetEntry(int entity) {
        channel.sendToServer(new DeepSpaceEnterPlanetPacket(entity));
    }

    public static void syncRadar(ServerPlayer viewer, boolean active, int stars, BlockPos target) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer),
                new SuperDragonBallRadarPacket(active, stars, target));
    }

    /**
     * Splits facing into three doubles exactly as given. Nothing on this path normalizes the
     * vector, unlike broadcastTrail.
     */
    public static void updateFlightTrail(boolean active, Vec3 facing) {
        channel.sendToServer(new FlightTrailStateC2SPacket(active, facing.x, facing.y, facing.z));
    }

    /**
     * Broadcasts the viewer's trail to the viewer's own client and to every client tracking them.
     * The trail and aura flags are read from the viewer's server-side settings at send time, and
     * the effect mode is always NORMAL_FLIGHT.
     */
    public static void broadcastTrail(ServerPlayer viewer, boolean active, Vec3 facing) {
        // Normalizes only when the squared length exceeds 1.0E-6, meaning a length above 0.001.
        // For example, (3, 4, 0) has squared length 25 and goes out as (0.6, 0.8, 0). (0.0005, 0,
        // 0) has squared length 2.5E-7 and goes out as the zero vector.
        Vec3 safe = facing.lengthSqr() > 1.0E-6 ? facing.normalize() : Vec3.ZERO;
        channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> viewer),
                new FlightTrailStateS2CPacket(viewer.getId(), active,
                FlightTrailSettings.isEnabled(viewer),
                FlightTrailSettings.isDashAuraEnabled(viewer),
                FlightTrailStateS2CPacket.NORMAL_FLIGHT, safe.x, safe.y, safe.z));
    }

    /** Dash effect broadcast for any entity with the caller's effectMode;
     *  non-player entities always count as having trail and aura enabled. */
    public static void broadcastDashEffect(LivingEntity anchor, boolean active, int effectMode, Vec3 facing) {
        // Applies the same near-zero guard as broadcastTrail, with the same 1.0E-6 squared-length
        // threshold.
        Vec3 safe = facing.lengthSqr() > 1.0E-6 ? facing.normalize() : Vec3.ZERO;
        // For a non-player, the negated pattern test is already true, so the || short-circuits and
        // FlightTrailSettings is read only for players. Each of these two lines binds its own p.
        boolean serverTrailEnabled = !(anchor instanceof ServerPlayer p) || FlightTrailSettings.isEnabled(p);
        boolean serverAuraEnabled = !(anchor instanceof ServerPlayer p) || FlightTrailSettings.isDashAuraEnabled(p);
        var packet = new FlightTrailStateS2CPacket(anchor.getId(), active,
                serverTrailEnabled, serverAuraEnabled, effectMode,
                safe.x, safe.y, safe.z);
        // Players need TRACKING_ENTITY_AND_SELF so their own client also sees the dash. Other
        // entities have no client of their own, so TRACKING_ENTITY reaches every client that can
        // see them.
        if (anchor instanceof ServerPlayer serverPlayer) {
            channel.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> serverPlayer), packet);
        } else {
            channel.send(PacketDistributor.TRACKING_ENTITY.with(() -> anchor), packet);
        }
    }

    public static void openSuperShenronWishes(ServerPlayer viewer, int dragonEntity) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer),
                new SuperShenronOpenWishPacket(dragonEntity));
    }

    public static void chooseSuperShenronWish(int dragonEntity, int wish) {
        channel.sendToServer(new SuperShenronWishPacket(dragonEntity, wish));
    }

    public static void sendHellSneak(int action) {
        channel.sendToServer(new HellSneakPacket(action));
    }

    /**
     * Builds the option list on the server at send time. Each player that BodySwapService.targets
     * returns for the viewer becomes a Target holding its UUID and profile name, in that order. An
     * empty targets result still sends a packet, carrying an empty list. bodyWish later names a
     * choice by one of these UUIDs.
     */
    public static void bodyOptions(ServerPlayer viewer, int dragonEntity) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer),
                new BodyWishOptionsPacket(dragonEntity, BodySwapService.targets(viewer).stream()
                        .map(player -> new BodyWishOptionsPacket.Target(
                                player.getUUID(), player.getGameProfile().getName()))
                        .toList()));
    }

    public static void bodyWish(int dragonEntity, UUID target) {
        channel.sendToServer(new BodyWishPacket(dragonEntity, target));
    }

    public static void syncLandmarks(
            ServerPlayer viewer,
            List<DeepSpaceLandmarksPacket.Entry> landmarks
    ) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer),
                new DeepSpaceLandmarksPacket(landmarks));
    }

    public static void syncMoonState(ServerPlayer viewer, boolean destroyed) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer),
                new DeepSpaceMoonStatePacket(destroyed));
    }

    /**
     * Calls syncMoonState once for every online player in the server's player list, across all
     * levels, not only players near the moon. A player who joins after this loop is not covered
     * and needs a separate syncMoonState call.
     */
    public static void broadcastMoonState(MinecraftServer server, boolean destroyed) {
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            syncMoonState(player, destroyed);
        }
    }

    /**
     * Flattens origin into three doubles and passes kind and scale through unchanged. Only the
     * viewer receives the effect.
     */
    public static void visualEffect(ServerPlayer viewer, int kind, Vec3 origin, float scale) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer),
                new CosmicVisualEffectPacket(kind, origin.x, origin.y, origin.z, scale));
    }

    /**
     * The dash mode enum goes into the request as given, alongside the target's entity id.
     */
    public static void requestFlyClash(int targetEntity, SuperDashMode mode) {
        channel.sendToServer(new FlyClashRequestPacket(targetEntity, mode));
    }

    /**
     * Sends the client's own line origin and forward vectors with the target id, without changing
     * them.
     */
    public static void requestCloseRangeCombat(int targetEntity, Vec3 lineOrigin, Vec3 lineForward) {
        channel.sendToServer(new CloseRangeCombatRequestC2SPacket(targetEntity, lineOrigin, lineForward));
    }

    public static void sendCloseRangeCombatPulse(int sequence) {
        channel.sendToServer(new CloseRangeCombatPulseC2SPacket(sequence));
    }

    /**
     * The action, target id, origin, direction and sequence are all wrapped as given into one
     * server-bound packet.
     */
    public static void sendGrabAction(GrabAction action, int targetEntity, Vec3 origin,
                                       Vec3 direction, int sequence) {
        channel.sendToServer(new GrabActionC2SPacket(action, targetEntity, origin,
                direction, sequence));
    }

    /**
     * Convenience form that reads both ids from the entities. If either entity is null it returns
     * without sending anything, whereas the five-argument form still works when one of the two is
     * null.
     */
    public static void syncGrabState(LivingEntity grabber, LivingEntity victim, boolean grabbed) {
        if (grabber == null || victim == null) return;
        syncGrabState(grabber, victim, grabbed, grabber.getId(), victim.getId());
    }

    /**
     * Takes the ids separately from the entities, so a caller can report a pair even when one
     * entity reference is null, as long as the other one can anchor the broadcast.
     */
    public static void syncGrabState(LivingEntity grabber, LivingEntity victim, boolean grabbed,
                                       int grabberId, int victimId) {
        // Sent explicitly to every player within 128 blocks of the anchor instead of
        // relying on the tracking set, so the grabber's own client always receives it.
        GrabStateS2CPacket packet = new GrabStateS2CPacket(grabberId, victimId, grabbed);
        // Uses the grabber as the center and falls back to the victim only when the grabber is
        // null. With both null, or with a level that is not a ServerLevel, the method returns and
        // nothing is sent.
        LivingEntity anchor = grabber != null ? grabber : victim;
        if (anchor == null || !(anchor.level() instanceof ServerLevel sl)) return;
        Vec3 center = anchor.position();
        for (ServerPlayer player : sl.players()) {
            // Compares squared distances to avoid a square root, and 128 * 128 is 16384. A player
            // 100 blocks away (10000) receives the packet; one 130 blocks away (16900) does not.
            // The check is a three-dimensional sphere and only covers players in the anchor's own
            // level.
            if (player.position().distanceToSqr(center) <= 128 * 128) {
                channel.send(PacketDistributor.PLAYER.with(() -> player), packet);
            }
        }
    }

    public static void syncCloseRangeCombat(ServerPlayer viewer, CloseRangeCombatStateS2CPacket packet) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer), packet);
    }

    /**
     * Reads both skill levels from the player's stats capability. When the capability is absent,
     * each level falls back to 0 instead of failing. The packet combines those levels with the
     * viewer level's current game time and with the cooldown ends and state flags held by
     * CloseRangeCombatService and FlyClashService, in the constructor's argument order.
     */
    public static void syncCombatAbilityStatus(ServerPlayer viewer) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, viewer).orElse(null);
        int flowState = stats == null ? 0 : stats.getSkills().getSkillLevel("flowstate");
        int superDash = stats == null ? 0 : stats.getSkills().getSkillLevel("superdash");
        channel.send(PacketDistributor.PLAYER.with(() -> viewer),
                new CombatAbilityStatusS2CPacket(
                        viewer.level().getGameTime(),
                        flowState,
                        CloseRangeCombatService.cooldownEnds(viewer),
                        CloseRangeCombatService.isFlowStateActive(viewer),
                        superDash,
                        FlyClashService.cooldownEnds(viewer),
                        FlyClashService.isCommitted(viewer)));
    }

    /**
     * Intensity, immersion and palette go to the viewer alone, packed unchanged into one packet.
     */
    public static void syncStellarHeat(ServerPlayer viewer, float intensity, float immersion, int palette) {
        channel.send(PacketDistributor.PLAYER.with(() -> viewer),
                new StellarHeatS2CPacket(intensity, immersion, palette));
    }

    /**
     * Server-authoritative removal of one asteroid from the deep space HUD
     * registry, sent to every client tracking the asteroid.
     */
    public static void removeAsteroid(DeepSpaceAsteroidEntity asteroid) {
        // Carries both the entity's network id and its getAsteroidId value. A client that is not
        // tracking the asteroid when this runs never receives the removal.
        channel.send(PacketDistributor.TRACKING_ENTITY.with(() -> asteroid),
                new AsteroidRemovalS2CPacket(asteroid.getId(), asteroid.getAsteroidId()));
    }
}
