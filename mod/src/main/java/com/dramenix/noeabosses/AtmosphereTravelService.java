/*
 * Runs a timed atmosphere crossing that moves a player between the deep-space level and Earth,
 * Namek or a generated planet surface. enter and leave check the request and call begin. begin
 * saves the player's invulnerable and gravity flags, pins the player, records a Journey in the
 * shared JOURNEYS map and sends an opening AtmospherePacket. The server tick then advances each
 * journey: it holds the player at the origin, waits for planet terrain, performs the transfer, and
 * for planet entries lowers the player to the ground before finish restores the saved flags. The
 * login, logout and server-stop handlers also restore flags or release the pod for journeys that
 * end outside the tick.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dragonminez.common.init.entities.SpacePodEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class AtmosphereTravelService {
    /**
     * Persistent-data key for the flags saved by begin; while it exists, restore still has flags
     * to put back.
     */
    private static final String SAFETY = "NoeaAtmosphereSafety";
    /**
     * Active journeys keyed by player UUID; enter and leave refuse when one exists, so each player
     * has at most one.
     */
    private static final Map<UUID, Journey> JOURNEYS = new HashMap<>();

    /**
     * mode is 1 for an entry to a planet and 2 for a departure to deep space; arrived stays -1
     * until the transfer to the target level succeeds, then holds the age at that moment.
     */
    private static final class Journey {
        final ResourceKey<Level> source;
        final DeepSpacePlanetEntity planet;
        final int mode;
        final Vec3 origin;
        int age;
        int arrived = -1;
        double landingY;
        SpacePodEntity pod;

        /**
         * Captures the starting level and position before any transfer; pod is set only when the
         * player's vehicle is a SpacePodEntity.
         */
        Journey(ServerPlayer p, DeepSpacePlanetEntity planet, int mode) {
            source = p.m_9236_().m_46472_();
            origin = p.m_20182_();
            this.planet = planet;
            this.mode = mode;
            pod = p.m_20202_() instanceof SpacePodEntity v ? v : null;
        }
    }

    public static boolean active(ServerPlayer p) { return JOURNEYS.containsKey(p.m_20148_()); }

    /**
     * Compares by identity against every journey's pod, so the cost grows with the number of
     * journeys.
     */
    public static boolean controlled(Entity pod) {
        return JOURNEYS.values().stream().anyMatch(j -> j.pod == pod);
    }

    /**
     * Returns false with no side effects unless the player has no journey and no entry cooldown,
     * is in SPACE and passes the two player checks, the planet passes its checks and allows
     * landing, and policy enables deep space.
     */
    public static boolean enter(ServerPlayer p, DeepSpacePlanetEntity planet) {
        if (active(p) || !p.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE) || !p.m_6084_()
                || p.m_5833_() || planet.m_213877_() || planet.isDetonating() || !planet.canLand()
                || !V095ServerPolicySnapshot.current().deepSpaceEnabled()
                || p.getPersistentData().m_128451_("NoeaDeepSpaceEntryCooldown") > 0) {
            return false;
        }
        if ((planet.isHomeEarth() || planet.isHomeMoon()) && !DeepSpaceTravel.hasUnlockedSpaceFlight(p)) {
            p.m_5661_(Component.m_237113_(
                    "Finish the Frieza Saga before entering the Earth-Moon system."), true);
            return false;
        }
        // Generated planets have their terrain prepared now so the tick can later poll readiness;
        // a missing surface level aborts before any state is saved.
        if (!planet.isHomeEarth() && !planet.isNamek()) {
            ServerLevel surface = p.f_8924_.m_129880_(DeepSpaceTravel.PLANET_SURFACE);
            if (surface == null) return false;
            PlanetSurfaceTerrain.prepare(surface, planet);
        }
        // Target is Level.f_46428_ for home Earth, the Namek level for Namek, and the shared
        // planet-surface level otherwise.
        begin(p, new Journey(p, planet, 1), planet.isHomeEarth() ? Level.f_46428_
                        : planet.isNamek() ? DeepSpaceTravel.NAMEK : DeepSpaceTravel.PLANET_SURFACE,
                planet.m_7755_().getString());
        return true;
    }

    /**
     * Departure is allowed only from Level.f_46428_, the planet-surface level or Namek.
     */
    public static boolean leave(ServerPlayer p) {
        if (active(p) || !p.m_6084_() || p.m_5833_()
                || p.getPersistentData().m_128451_("NoeaDeepSpaceEntryCooldown") > 0
                || !V095ServerPolicySnapshot.current().deepSpaceEnabled()) return false;
        // Unlike enter's unlock refusal, this one also sets an entry cooldown of 100, so later
        // leave calls fail until the cooldown has dropped back to 0.
        if (p.m_9236_().m_46472_() == Level.f_46428_ && !DeepSpaceTravel.hasUnlockedSpaceFlight(p)) {
            p.getPersistentData().m_128405_("NoeaDeepSpaceEntryCooldown", 100);
            p.m_5661_(Component.m_237113_(
                    "Finish the Frieza Saga to break through Earth's atmosphere."), true);
            return false;
        }
        if (p.m_9236_().m_46472_() != Level.f_46428_
                && !p.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                && !p.m_9236_().m_46472_().equals(DeepSpaceTravel.NAMEK)) return false;
        begin(p, new Journey(p, null, 2), DeepSpaceTravel.SPACE, "Deep Space");
        return true;
    }

    /**
     * Flags are saved before they are overwritten, which lets restore return the originals.
     */
    private static void begin(ServerPlayer p, Journey j, ResourceKey<Level> target, String title) {
        CompoundTag t = new CompoundTag();
        t.m_128379_("invulnerable", p.m_20147_()); t.m_128379_("gravity", p.m_20068_());
        p.getPersistentData().m_128365_(SAFETY, t);
        if (j.pod == null) p.m_8127_();
        p.m_20331_(true); p.m_20242_(true); p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0F;
        // Departures use a fixed id for Level.f_46428_, NAMEK_ID for Namek, and otherwise the id
        // stored under NoeaDeepSpacePlanetId.
        long id = j.planet != null ? j.planet.getPlanetId()
                : j.source == Level.f_46428_ ? 4_990_360_384_047_042_373L
                : j.source.equals(DeepSpaceTravel.NAMEK) ? CanonicalSolarSystem.NAMEK_ID
                : p.getPersistentData().m_128454_("NoeaDeepSpacePlanetId");
        // Body kind is read from persistent data only when leaving the planet-surface level; Earth
        // and Namek departures send 0.
        int kind = j.planet != null ? j.planet.getBodyKind()
                : j.source.equals(DeepSpaceTravel.PLANET_SURFACE)
                ? p.getPersistentData().m_128451_("NoeaDeepSpacePlanetBodyKind") : 0;
        int palette = j.planet != null ? j.planet.getPalette()
                : p.getPersistentData().m_128451_("NoeaDeepSpacePlanetPalette");
        JOURNEYS.put(p.m_20148_(), j);
        // Phase 0 marks the start; a 130-character title is cut to its first 120.
        DeepSpaceNetwork.atmosphere(p, new AtmospherePacket(j.mode, 0,
                target.m_135782_().toString(), title.length() > 120 ? title.substring(0, 120) : title,
                id, kind, palette));
    }

    /**
     * Works on a copy of the keys because finish removes entries while the loop runs.
     */
    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent e) {
        if (e.phase != TickEvent.Phase.END) return;
        for (UUID id : List.copyOf(JOURNEYS.keySet())) {
            Journey j = JOURNEYS.get(id);
            ServerPlayer p = e.getServer().m_6846_().m_11259_(id);
            // An offline player's journey is dropped without restore; logout already handled it.
            if (p == null) { JOURNEYS.remove(id); continue; }
            j.age++;
            // Cancels when policy turns deep space off, the player check fails, the player left
            // the source level before arrival, or after 900 ticks.
            if (!V095ServerPolicySnapshot.current().deepSpaceEnabled() || !p.m_6084_()
                    || (j.arrived < 0 && p.m_9236_().m_46472_() != j.source) || j.age > 900) {
                finish(p, true); continue;
            }
            // Re-applied every tick so the player stays pinned for the whole crossing.
            p.m_20331_(true); p.m_20242_(true); p.m_20256_(Vec3.f_82478_); p.f_19789_ = 0F;
            // The pod is held still and the player is remounted if needed; a failed remount
            // cancels.
            if (j.pod != null && !j.pod.m_213877_() && j.pod.m_9236_() == p.m_9236_()) {
                j.pod.m_20256_(Vec3.f_82478_);
                if (p.m_20202_() != j.pod && !p.m_7998_(j.pod, true)) { finish(p, true); continue; }
                j.pod.m_19956_(p, Entity::m_6034_);
            }
            // After arrival, mode 1 descends; mode 2 only waits 25 ticks and then finishes without
            // cancelling.
            if (j.arrived >= 0) {
                int elapsed = j.age - j.arrived;
                if (j.mode == 1 && elapsed > 25) {
                    int ground = p.m_284548_().m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            p.m_146903_(), p.m_146907_());
                    // The stop height is 2 above the higher of the arrival height and the
                    // heightmap, e.g. landingY 70 and ground 72 give 74.
                    double stop = Math.max(j.landingY, ground) + 2D;
                    if (p.m_20186_() <= stop || elapsed > 145) { finish(p, false); continue; }
                    // Speed starts at 0.25 and rises by 0.035 per tick, e.g. 0.285 at elapsed 26;
                    // it is capped at 1.25 from elapsed 54 on, and the descent ends at stop or
                    // after elapsed 145.
                    double speed = Math.min(1.25D, .25D + (elapsed - 25) * .035D);
                    double y = Math.max(stop, p.m_20186_() - speed);
                    // With a pod, the pod moves by the same height change and carries the player;
                    // otherwise the player is teleported.
                    if (p.m_20202_() == j.pod && j.pod != null) {
                        j.pod.m_6034_(j.pod.m_20185_(), j.pod.m_20186_() + y - p.m_20186_(), j.pod.m_20189_());
                        j.pod.m_19956_(p, Entity::m_6034_);
                    } else p.m_8999_(p.m_284548_(), p.m_20185_(), y, p.m_20189_(), p.m_146908_(), p.m_146909_());
                } else if (j.mode == 2 && elapsed > 25) { finish(p, false); continue; }
                motion(p, j, true); continue;
            }
            // Before arrival, drifting more than 2 blocks (squared distance 4) snaps the player
            // back to the origin.
            if (p.m_20182_().m_82557_(j.origin) > 4.0D)
                p.m_8999_(p.m_284548_(), j.origin.f_82479_, j.origin.f_82480_, j.origin.f_82481_, p.m_146908_(), p.m_146909_());
            // The transfer waits until age 35; until then only pod motion is sent.
            if (j.age < 35) { motion(p, j, true); continue; }
            if (j.planet != null) {
                if (j.planet.m_213877_() || j.planet.isDetonating()) { finish(p, true); continue; }
                if (!j.planet.isHomeEarth() && !j.planet.isNamek()) {
                    ServerLevel surface = e.getServer().m_129880_(DeepSpaceTravel.PLANET_SURFACE);
                    PlanetRegionData.Region r = surface == null ? null
                            : PlanetSurfaceTerrain.prepare(surface, j.planet);
                    if (r == null) { finish(p, true); continue; }
                    // Unready terrain skips this tick, and the waiting still counts toward the
                    // 900-tick limit.
                    if (!PlanetSurfaceTerrain.ready(surface, r, r.x(), r.z(), 2)) continue;
                }
                DeepSpaceTravel.completePlanetEntry(p, j.planet);
            } else if (j.source == Level.f_46428_) DeepSpaceTravel.completeEarthDeparture(p);
            else DeepSpaceTravel.completeSpaceReturn(p);
            // Still being in the source level means the transfer failed.
            if (p.m_9236_().m_46472_() == j.source) { finish(p, true); continue; }
            j.arrived = j.age;
            if (j.mode == 1) {
                j.landingY = p.m_20186_();
                // The player starts 64 above the landing height, capped at 12 below the level's
                // max height, e.g. 80 gives 144.
                double sky = Math.min(p.m_284548_().m_151558_() - 12, j.landingY + 64D);
                p.m_8999_(p.m_284548_(), p.m_20185_(), sky, p.m_20189_(), p.m_146908_(), 35F);
            }
            // The pod follows the player to the new level and the player is remounted; phase 1
            // announces the new level.
            j.pod = GalaxyPodTransfer.move(p, j.pod);
            if (j.pod != null) p.m_7998_(j.pod, true);
            motion(p, j, true);
            DeepSpaceNetwork.atmosphere(p, new AtmospherePacket(j.mode, 1,
                    p.m_9236_().m_46472_().m_135782_().toString(), ""));
        }
    }

    /**
     * Only sends while the player still rides a live pod; finish passes false for its last update.
     */
    private static void motion(ServerPlayer p, Journey j, boolean active) {
        if (j.pod == null || j.pod.m_213877_() || p.m_20202_() != j.pod) return;
        DeepSpaceNetwork.podMotion(p, new PodMotionPacket(j.pod.m_19879_(),
                p.m_284548_().m_46467_(), j.pod.m_20182_(), Vec3.f_82478_, j.pod.m_146908_(),
                j.pod.m_146909_(), active));
    }

    /**
     * The journey is removed first so active() is false during restore and later events;
     * cancelling sends phase 2, a message and a cooldown of 100.
     */
    private static void finish(ServerPlayer p, boolean cancel) {
        Journey j = JOURNEYS.remove(p.m_20148_());
        restore(p);
        if (j != null) {
            GalaxyPodTransfer.finish(p, j.pod);
            motion(p, j, false);
        }
        if (cancel) {
            DeepSpaceNetwork.atmosphere(p, new AtmospherePacket(0, 2, "", ""));
            p.m_5661_(Component.m_237113_(
                    "Atmosphere crossing cancelled safely. Press J near the planet to try again."), true);
            p.getPersistentData().m_128405_("NoeaDeepSpaceEntryCooldown", 100);
        }
    }

    /**
     * Does nothing without the saved tag, and removing the tag makes repeated calls harmless.
     */
    private static void restore(ServerPlayer p) {
        if (!p.getPersistentData().m_128441_(SAFETY)) return;
        CompoundTag t = p.getPersistentData().m_128469_(SAFETY);
        p.m_20331_(t.m_128471_("invulnerable")); p.m_20242_(t.m_128471_("gravity"));
        p.f_19789_ = 0F; p.m_20256_(Vec3.f_82478_); p.getPersistentData().m_128473_(SAFETY);
    }

    @SubscribeEvent
    public static void hurt(LivingAttackEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && active(p)) e.setCanceled(true);
    }

    /**
     * Puts back flags left from a journey that never reached finish.
     */
    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) restore(p);
    }

    /**
     * Ends the journey without the cancel message or cooldown.
     */
    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        if (e.getEntity() instanceof ServerPlayer p) {
            Journey j = JOURNEYS.remove(p.m_20148_());
            restore(p);
            if (j != null) GalaxyPodTransfer.finish(p, j.pod);
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent e) {
        for (UUID id : List.copyOf(JOURNEYS.keySet())) {
            ServerPlayer p = e.getServer().m_6846_().m_11259_(id);
            if (p != null) { restore(p); GalaxyPodTransfer.finish(p, JOURNEYS.get(id).pod); }
        }
        JOURNEYS.clear();
    }

    private AtmosphereTravelService() {}
}
