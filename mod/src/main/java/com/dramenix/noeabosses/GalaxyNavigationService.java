/*
 * Runs server-side autopilot for space pods. A client request passes dimension, policy,
 * rate-limit, pod and range checks, and then a Flight is stored for the player. At the end of each
 * server tick, every flight moves its pod along a planned waypoint route. It keeps chunks ahead of
 * the pod ticketed and streams motion and status snapshots to the client. A flight that starts on
 * a planet waits while AtmosphereTravelService handles the ascent, and builds its route once the
 * player reaches the space dimension. Cancel, logout and server stop all remove the flight and
 * release its chunk tickets.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.client.PodMotionClient;
import com.dramenix.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dragonminez.common.init.entities.SpacePodEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class GalaxyNavigationService {
    /**
     * One flight per player UUID; a present key is exactly what active(p) tests, and the tick loop
     * drives every entry.
     */
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    /**
     * Last accepted survey time per player, kept apart from engage times so that surveys never
     * throttle engage requests.
     */
    private static final Map<UUID, Long> REQUESTS = new HashMap<>();
    private static final Map<UUID, Long> ACTION_REQUESTS = new HashMap<>();
    /**
     * Tickets are keyed by the owning player's UUID, so adding and removing must pass the same
     * UUID and radius to match.
     */
    private static final TicketType<UUID> TICKET = TicketType.m_9462_("noea_galaxy_route", UUID::compareTo);

    /**
     * Per-player flight state: route stays empty until prepare builds it, waypoint indexes into
     * route, age counts ticks since creation, wait counts consecutive ticks spent stalled, and
     * speed ramps up between ticks.
     */
    private static final class Flight {
        final GalaxySnapshotPacket.Node target;
        final ServerLevel space;
        final UUID owner;
        final Set<ChunkPos> tickets = new HashSet<>();
        List<Vec3> route = List.of();
        int waypoint, age, wait;
        double speed;
        SpacePodEntity pod;
        String phase = "Launching pod";

        /**
         * The pod cast relies on request having already checked that the vehicle is a
         * SpacePodEntity; space can be null, and request checks for that before storing the
         * flight.
         */
        Flight(ServerPlayer p, GalaxySnapshotPacket.Node t) {
            owner = p.m_20148_(); target = t;
            space = p.f_8924_.m_129880_(DeepSpaceTravel.SPACE);
            pod = (SpacePodEntity) p.m_20202_();
        }
    }

    public static boolean mapDimension(ResourceKey<Level> d) {
        return d.equals(Level.f_46428_) || d.equals(DeepSpaceTravel.SPACE) || d.equals(DeepSpaceTravel.PLANET_SURFACE) || d.equals(DeepSpaceTravel.NAMEK);
    }

    public static boolean active(ServerPlayer p) { return FLIGHTS.containsKey(p.m_20148_()); }

    /**
     * Only a flight aimed at TreasurePlanetData.ID is cancelled; flights to any other body are
     * left running.
     */
    public static void expireTreasureSignal(ServerPlayer p) {
        Flight f = FLIGHTS.get(p.m_20148_());
        if (f != null && f.target.body().id() == TreasurePlanetData.ID)
            cancel(p, "Treasure signal faded; use the locator to plot the route again.");
    }
    public static boolean active(ServerPlayer p, SpacePodEntity pod) { Flight f = FLIGHTS.get(p.m_20148_()); return f != null && f.pod == pod; }
    /**
     * On the client this defers to PodMotionClient by entity id. On the server it also counts
     * atmosphere-controlled pods, but not flights still waiting for a route.
     */
    public static boolean controlled(Entity pod) {
        if (pod.m_9236_().f_46443_) return PodMotionClient.controlled(pod.m_19879_());
        if (AtmosphereTravelService.controlled(pod)) return true;
        for (Flight f : FLIGHTS.values()) if (f.pod == pod && !f.route.isEmpty()) return true;
        return false;
    }

    /**
     * In space, the origin is the player's own position; on a known canonical body it is that
     * body's coordinates; otherwise it falls back to the return coordinates saved in persistent
     * data.
     */
    public static Vec3 origin(ServerPlayer p) {
        if (p.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) return p.m_20182_();
        long id = current(p); CanonicalSolarSystem.Body c = CanonicalSolarSystem.body(id);
        if (c != null) return new Vec3(c.x(), c.y(), c.z());
        CompoundTag n = p.getPersistentData();
        return new Vec3(n.m_128459_("NoeaDeepSpaceReturnX"), n.m_128459_("NoeaDeepSpaceReturnY"), n.m_128459_("NoeaDeepSpaceReturnZ"));
    }

    /**
     * Returns 0 when the player is in space or in any dimension that is not mapped to a body.
     */
    public static long current(ServerPlayer p) {
        return p.m_9236_().m_46472_().equals(Level.f_46428_) ? DeepSpaceTravel.HOME_EARTH_ID :
                p.m_9236_().m_46472_().equals(DeepSpaceTravel.NAMEK) ? CanonicalSolarSystem.NAMEK_ID :
                p.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE) ? p.getPersistentData().m_128454_("NoeaDeepSpacePlanetId") : 0L;
    }

    /**
     * Cancel skips every later gate, so a player can always disengage; codes outside 0..2 are
     * dropped without reply.
     */
    public static void request(ServerPlayer p, int action, long target) {
        if (action < 0 || action > 2) return;
        if (action == GalaxyRequestPacket.CANCEL) {
            if (active(p))
                cancel(p, "Autopilot disengaged");
            return;
        }
        if (!mapDimension(p.m_9236_().m_46472_()) || !p.m_6084_() || p.m_5833_()
                || !V095ServerPolicySnapshot.current().deepSpaceEnabled()) return;
        long now = p.f_8924_.m_129783_().m_46467_();
        Map<UUID, Long> gate = action == GalaxyRequestPacket.SURVEY ? REQUESTS : ACTION_REQUESTS;
        // The cooldown is 20 units of level time. Example: after an accepted request at 100, a
        // request at 115 is dropped and one at 120 passes. The -100 default lets a player's first
        // request through.
        if (now - gate.getOrDefault(p.m_20148_(), -100L) < 20) return;
        gate.put(p.m_20148_(), now);
        // Engage also needs the survey so it can check the target against the listed nodes; the
        // same list is sent back by the final snapshot.
        List<GalaxySnapshotPacket.Node> nodes = GalaxyCatalog.survey(p, origin(p));
        if (action == GalaxyRequestPacket.ENGAGE) {
            if (!V1Config.value(V1Config.AUTOPILOT)) { message(p, "Pod autopilot is disabled by the server."); return; }
            GalaxySnapshotPacket.Node node = nodes.stream().filter(n -> n.body().id() == target).findFirst().orElse(null);
            if (active(p)) { message(p, "Disengage the current route first."); return; }
            if (!(p.m_20202_() instanceof SpacePodEntity)) { message(p, "Board a space pod to engage autopilot."); snapshot(p, nodes); return; }
            // Node is null when the target id is not in this survey.
            if (node == null || !node.landable() || node.locked() || node.body().id() == current(p)) { message(p, "That destination is unavailable."); return; }
            if (origin(p).m_82554_(new Vec3(node.body().x(), node.body().y(), node.body().z())) > 12000.0)
            { message(p, "Destination outside the 12,000-block flight range."); return; }
            if (AtmosphereTravelService.active(p) || MasterFusionService.isActive(p)
                    || CloseRangeCombatService.isCommitted(p)
                    || FlyClashService.isCommitted(p)
                    || SparringMatchService.isPlayerBusyForFeature(p.m_20148_()))
            { message(p, "Finish your current activity before departure."); return; }
            Flight flight = new Flight(p, node);
            // The flight is stored before launch so that cancel can find it and the tick loop can
            // wait out the ascent. A null space level returns without any snapshot.
            if (flight.space == null) return; FLIGHTS.put(p.m_20148_(), flight);
            // From a planet, launching is handed to AtmosphereTravelService; the route is built
            // later in tick, once the player is in space.
            if (!p.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE) && !AtmosphereTravelService.leave(p))
            { cancel(p, "Unable to launch from this planet yet"); return; }
            if (p.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE) && !prepare(p, flight)) { cancel(p, "No clear flight corridor found"); return; }
        }
        snapshot(p, nodes);
    }

    /**
     * Aims at a point radius+42 beyond the target's visual center, on the player's side, with Y
     * clamped to 65..350. Example: a gas giant (radius 105) gives an endpoint 147 blocks out, and
     * the giant itself becomes an obstacle of radius 129. Black holes get at least 500 and stars
     * get radius+340.
     */
    private static boolean prepare(ServerPlayer p, Flight f) {
        if (!(p.m_20202_() instanceof SpacePodEntity pod)) return false;
        f.pod = pod;
        DeepSpaceLandmarksPacket.Entry b = f.target.body(); Vec3 center = visualCenter(b);
        // If the player sits at the center, the normalized vector is too short to use, so the
        // route falls back to -Z.
        Vec3 outward = p.m_20182_().m_82546_(center).m_82541_(); if (outward.m_82556_() < 0.1) outward = new Vec3(0, 0, -1);
        Vec3 end = center.m_82549_(outward.m_82490_(radius(b) + 42.0));
        end = new Vec3(end.f_82479_, Math.min(350.0, Math.max(65.0, end.f_82480_)), end.f_82481_);
        List<GalaxyRoutePlanner.Obstacle> obstacles = DeepSpaceEvents.galaxyBodies(f.space, p.m_20182_(), 16000.0)
                .stream().map(e -> new GalaxyRoutePlanner.Obstacle(visualCenter(e),
                        e.type() == 1 ? Math.max(500.0, DeepSpaceBlackHoleEntity.pullRadius() + 100.0) :
                                e.bodyKind() == DeepSpacePlanetEntity.STAR ? radius(e) + 340.0 : radius(e) + 24.0)).toList();
        // Phase becomes Cruising even if planning fails; callers cancel when the route is empty.
        f.route = GalaxyRoutePlanner.plan(p.m_20182_(), end, obstacles); f.phase = "Cruising";
        return !f.route.isEmpty();
    }

    /**
     * Only type-0 bodies are lifted, by min(48, radius): a moon rises 16, a base star 48.
     */
    public static Vec3 visualCenter(DeepSpaceLandmarksPacket.Entry b) { return new Vec3(b.x(), b.y() + (b.type() == 0 ? Math.min(48.0, radius(b)) : 0.0), b.z()); }
    public static double radius(DeepSpaceLandmarksPacket.Entry b) { double r = switch (b.bodyKind()) { case DeepSpacePlanetEntity.MOON -> 16; case DeepSpacePlanetEntity.GAS_GIANT -> 105; case DeepSpacePlanetEntity.RINGED_PLANET -> 78; case DeepSpacePlanetEntity.STAR -> 150; default -> 68; };
        // Star size scales by palette mod 6. Example: palette 4, or -2 because floorMod gives 4,
        // yields 150*1.55 = 232.5.
        if (b.bodyKind() == DeepSpacePlanetEntity.STAR) r *= switch (Math.floorMod(b.palette(), 6)) { case 2 -> .78; case 3 -> 1.18; case 4 -> 1.55; case 5 -> 1.28; default -> 1.0; };
        return r;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        // Iterating a copy of the keys lets cancel remove entries mid-loop.
        if (e.phase != TickEvent.Phase.END) return;
        for (UUID id : List.copyOf(FLIGHTS.keySet())) {
            Flight f = FLIGHTS.get(id); ServerPlayer p = e.getServer().m_6846_().m_11259_(id);
            // The player is offline, so tickets are released silently without any message.
            if (p == null) { release(f); FLIGHTS.remove(id); continue; }
            f.age++;
            // Flights are capped at 36000 ticks of age, and end if the target planet has been
            // destroyed.
            if (!p.m_6084_() || p.m_5833_() || f.age > 36000
                    || !V095ServerPolicySnapshot.current().deepSpaceEnabled()
                    || DeepSpaceSavedData.get(f.space).isPlanetDestroyed(f.target.body().id()))
            { cancel(p, "Autopilot cancelled"); continue; }
            // During the atmosphere hand-off the pod is not driven; only a snapshot is sent every
            // 20 ticks.
            if (AtmosphereTravelService.active(p)) { if (f.age % 20 == 0) snapshot(p, List.of()); continue; }
            // The route is built on the first tick in space; being out of space with no route
            // means the launch failed.
            if (f.route.isEmpty() && (!p.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE) || !prepare(p, f)))
            { cancel(p, "Launch interrupted; your pod is preserved"); continue; }
            if (p.m_9236_().m_46472_() != DeepSpaceTravel.SPACE || p.m_20202_() != f.pod || f.pod.m_213877_())
            { cancel(p, "Autopilot disengaged"); continue; }
            Vec3 next = f.route.get(f.waypoint); double distance = f.pod.m_20182_().m_82554_(next);
            // Within 2 blocks the next waypoint becomes the target; passing the last one ends the
            // flight as an arrival.
            if (distance < 2.0 && ++f.waypoint >= f.route.size()) { cancel(p, "Arrived at " + f.target.name() + ". Press J to land."); continue; }
            next = f.route.get(f.waypoint); distance = f.pod.m_20182_().m_82554_(next);
            // Speed rises 0.06 per tick up to 5, capped at 18% of the distance left, with a floor
            // of 0.2. Example: speed 1.0 with 10 blocks left gives 1.06; with 3 blocks left it
            // gives 0.54.
            f.speed = Math.min(5.0, Math.min(f.speed + .06, Math.max(.2, distance * .18)));
            // The step never exceeds the remaining distance, so the pod stops on the waypoint
            // rather than passing it.
            Vec3 velocity = next.m_82546_(f.pod.m_20182_()).m_82541_().m_82490_(Math.min(distance, f.speed));
            Vec3 ahead = f.pod.m_20182_().m_82549_(velocity.m_82490_(12)); ChunkPos cp = new ChunkPos(BlockPos.m_274446_(ahead));
            // Keep the chunks ahead of the pod loaded and drop tickets that fall behind
            if (f.tickets.add(cp)) { f.space.m_7726_().m_8387_(TICKET, cp, 2, id); f.space.m_7726_().m_8431_(cp.f_45578_, cp.f_45579_, ChunkStatus.f_62326_, true); }
            // Tickets more than 3 chunks from the look-ahead chunk on either axis are released;
            // iterating a copy permits removal.
            for (ChunkPos old : List.copyOf(f.tickets)) if (Math.abs(old.f_45578_ - cp.f_45578_) > 3 || Math.abs(old.f_45579_ - cp.f_45579_) > 3)
            { f.space.m_7726_().m_8438_(TICKET, old, 2, id); f.tickets.remove(old); }
            // The pod halts while the look-ahead point fails this check, and speed resets so it
            // ramps up again. After 600 consecutive stalled ticks the flight is cancelled; wait
            // resets once the check passes.
            if (!f.space.m_46805_(BlockPos.m_274446_(ahead))) { f.phase = "Preparing flight corridor"; f.speed = 0; f.pod.m_20256_(Vec3.f_82478_); motion(p, f, true); if (++f.wait > 600) { cancel(p,"Flight corridor unavailable"); continue; } if (f.age % 20 == 0) snapshot(p, List.of()); continue; }
            f.wait = 0; f.phase = "Cruising";
            // Checks the pod's box shifted by this tick's velocity, and stops rather than moving
            // into anything found there.
            if (!f.space.m_45756_(f.pod, f.pod.m_20191_().m_82383_(velocity))) { cancel(p, "Obstacle ahead; autopilot stopped safely"); continue; }
            // Yaw comes from the horizontal direction: velocity (0,0,1) gives 0 and (1,0,0) gives
            // -90; pitch comes from vertical speed over horizontal speed.
            f.pod.m_146922_((float) -Math.toDegrees(Math.atan2(velocity.f_82479_, velocity.f_82481_)));
            f.pod.m_146926_((float) -Math.toDegrees(Math.atan2(velocity.f_82480_, Math.sqrt(velocity.f_82479_*velocity.f_82479_+velocity.f_82481_*velocity.f_82481_))));
            f.pod.m_20256_(velocity); f.pod.m_6478_(MoverType.SELF, velocity); f.pod.f_19864_ = true; f.pod.m_19956_(p, Entity::m_6034_);
            f.pod.f_20883_ = f.pod.m_146908_(); f.pod.f_20885_ = f.pod.m_146908_(); motion(p, f, true);
            if (f.age % 20 == 0) snapshot(p, List.of());
        }
    }

    /**
     * Remaining distance sums the leg lengths from the player through each unvisited waypoint.
     * Before a route exists it is the straight line from origin to target. A pod id of -1 marks no
     * flight.
     */
    public static void snapshot(ServerPlayer p, List<GalaxySnapshotPacket.Node> nodes) {
        Vec3 o = origin(p); Flight f = FLIGHTS.get(p.m_20148_()); double remaining = 0;
        if (f != null) { Vec3 point = p.m_20182_(); for (int i=f.waypoint;i<f.route.size();i++) { remaining += point.m_82554_(f.route.get(i)); point=f.route.get(i); } if (f.route.isEmpty()) remaining = o.m_82554_(new Vec3(f.target.body().x(),f.target.body().y(),f.target.body().z())); }
        DeepSpaceNetwork.galaxySnapshot(p, new GalaxySnapshotPacket(o.f_82479_, o.f_82480_, o.f_82481_, p.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE),
                p.m_20202_() instanceof SpacePodEntity, current(p), f == null ? 0 : f.target.body().id(), f == null ? -1 : f.pod.m_19879_(),
                f == null ? "Navigation ready" : f.phase, remaining, f == null ? 0 : GalaxyRoutePlanner.eta(remaining), nodes));
    }
    private static void motion(ServerPlayer p, Flight f, boolean active) {
        DeepSpaceNetwork.podMotion(p, new PodMotionPacket(f.pod.m_19879_(), f.space.m_46467_(), f.pod.m_20182_(), f.pod.m_20184_(), f.pod.m_146908_(), f.pod.m_146909_(), active));
    }
    /**
     * Removing the flight first makes active() false at once. Motion with active=false tells the
     * client the pod is no longer driven, and a snapshot is sent even when no flight existed.
     */
    public static void cancel(ServerPlayer p, String reason) { Flight f = FLIGHTS.remove(p.m_20148_()); if (f != null) { release(f); if (!f.pod.m_213877_()) { f.pod.m_20256_(Vec3.f_82478_); motion(p, f, false); } message(p, reason); } snapshot(p, List.of()); }
    /**
     * Clears the pod's wake state and removes each ticket with the owner UUID and radius 2 that it
     * was added with.
     */
    private static void release(Flight f) { PodWakeService.clear(f.pod); for (ChunkPos c : f.tickets) f.space.m_7726_().m_8438_(TICKET, c, 2, f.owner); f.tickets.clear(); }
    private static void message(ServerPlayer p, String message) { p.m_5661_(Component.m_237113_(message), false); }

    /**
     * Logout also drops both request timestamps; the pod is not stopped and no message is sent.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) { Flight f = FLIGHTS.remove(p.m_20148_()); if (f != null) release(f); REQUESTS.remove(p.m_20148_()); ACTION_REQUESTS.remove(p.m_20148_()); } }
    @SubscribeEvent public static void stop(ServerStoppingEvent e) { for (Flight f : FLIGHTS.values()) release(f); FLIGHTS.clear(); REQUESTS.clear(); ACTION_REQUESTS.clear(); }
    private GalaxyNavigationService() {}
}
