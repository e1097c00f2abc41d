/*
 * Works out the lighting for the celestial discs in the sky. It picks the star that lights the
 * scene and finds each body's direction, apparent size and light direction across its face, plus
 * the sun direction, a star tint, an eclipse fraction and a daylight factor. On a planet, state
 * maps the sky packet into Minecraft's sun frame as seen from a point on the planet's surface. In
 * the space dimension, spaceState works from the camera and the far landmarks instead. Both paths
 * share one cache keyed by observer, packet, world tick and partial-tick bits, and shaderPath or
 * invalidate make the next call rebuild it.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CelestialDestructionPacket;
import com.dramenix.noeabosses.CelestialDetailPolicy;
import com.dramenix.noeabosses.CelestialLightModel;
import com.dramenix.noeabosses.DeepSpaceLandmarksPacket;
import com.dramenix.noeabosses.DeepSpaceTravel;
import com.dramenix.noeabosses.GalaxyNavigationService;
import com.dramenix.noeabosses.OrbitalEnvironment;
import com.dramenix.noeabosses.PlanetSkyPacket;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Shared lighting state for the rendered celestial discs. State is recomputed
 * when the observer, sky packet, world tick, partial tick or shader path changes.
 */
public final class CelestialLighting {
    public record Body(DeepSpaceLandmarksPacket.Entry entry, CelestialLightModel.Disc disc, float radius,
                       Vec3 localLight) {
    }

    public record State(List<Body> bodies, Vec3 sun, Vector3f tint, float eclipse, float daylight) {
        public boolean active() {
            return !bodies.isEmpty();
        }

        /**
         * Direct light drops to zero at full eclipse.
         */
        public Vector3f direct() {
            return new Vector3f(tint).mul(1f - eclipse);
        }

        /**
         * Ambient light is 75% white and 25% tint and keeps 12% of its strength even at full
         * eclipse; for example, eclipse 0.5 scales it by 0.56.
         */
        public Vector3f ambient() {
            return new Vector3f(1f).lerp(tint, 0.25f).mul(1f - eclipse * 0.88f);
        }
    }

    private static final State EMPTY = new State(List.of(), new Vec3(0, 1, 0), new Vector3f(1), 0, 0);
    /**
     * Starts at the same -40 that is used when no shader pack is active.
     */
    private static float shaderPath = -40f;
    private static State cached = EMPTY;
    /**
     * Long.MIN_VALUE never matches a world tick, so it marks the cache as stale.
     */
    private static long tick = Long.MIN_VALUE;
    /**
     * Stored as raw bits, so the cache check compares the partial tick exactly.
     */
    private static int partialBits;
    /**
     * Null while the cache holds a space result; the planet path needs it to equal the current
     * packet, so a switch between the two paths always recomputes.
     */
    private static PlanetSkyPacket packet;
    private static Vec3 observer = Vec3.f_82478_;

    private CelestialLighting() {
    }

    /** Sets the sun path angle used while a shader pack is active. */
    public static void shaderPath(float degrees) {
        shaderPath = degrees;
        tick = Long.MIN_VALUE;
    }

    public static void invalidate() {
        tick = Long.MIN_VALUE;
    }

    public static State current() {
        Minecraft mc = Minecraft.m_91087_();
        return state(mc.m_91296_());
    }

    public static State state(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        PlanetSkyPacket sky = PlanetSkyEffects.packet();
        // Space takes precedence over any planet sky packet.
        if (inSpace()) {
            return spaceState(partial);
        }
        // There is no lighting without a level and player, an active deep-space environment, and a
        // packet for the planet the client is on.
        if (mc.f_91073_ == null || mc.f_91074_ == null
                || !DeepSpaceClientEnvironment.isActive() || sky == null
                || sky.planetId() != DeepSpaceClientEnvironment.getPlanetId()) {
            return EMPTY;
        }
        boolean unchanged = observer.equals(mc.f_91074_.m_20182_()) && packet == sky
                && tick == mc.f_91073_.m_46467_()
                && partialBits == Float.floatToIntBits(partial);
        if (unchanged) {
            return cached;
        }
        observer = mc.f_91074_.m_20182_();
        packet = sky;
        tick = mc.f_91073_.m_46467_();
        partialBits = Float.floatToIntBits(partial);

        Vec3 eye = new Vec3(sky.x(), sky.y(), sky.z());
        // Keyed by id in packet order. putIfAbsent below lets packet entries win over destruction
        // events, and the current planet's own event is skipped.
        LinkedHashMap<Long, DeepSpaceLandmarksPacket.Entry> entries = new LinkedHashMap<>();
        for (DeepSpaceLandmarksPacket.Entry entry : sky.bodies()) {
            entries.put(entry.id(), entry);
        }
        // Destruction events add bodies not already present in the sky packet.
        for (CelestialDestructionPacket event : CelestialDestructionClient.visible()) {
            if (event.id() != sky.planetId()) {
                entries.putIfAbsent(event.id(), new DeepSpaceLandmarksPacket.Entry(
                        (byte) 0, event.id(), event.seed(), event.x(), event.y(),
                        event.z(), event.kind(), event.palette(), 0));
            }
        }
        // Picks the star that is nearest relative to its temperate radius and skips stars owned by
        // a destruction. With no star, light comes from 10,000 blocks along +z.
        DeepSpaceLandmarksPacket.Entry primary = entries.values().stream()
                .filter(entry -> entry.bodyKind() == DeepSpacePlanetEntity.STAR
                        && !CelestialDestructionClient.owns(entry.id()))
                .min(Comparator.comparingDouble(entry -> new Vec3(entry.x(), entry.y(), entry.z()).m_82554_(eye)
                        / OrbitalEnvironment.temperateRadius(entry.palette())))
                .orElse(null);
        Vec3 starPosition = primary == null ? eye.m_82520_(0, 0, 10_000) :
                new Vec3(primary.x(), primary.y(), primary.z());
        Vec3 idealizedSun = starPosition.m_82546_(eye).m_82541_();
        Vec3 trueSun = CelestialLightModel.sunDirection(mc.f_91073_.m_46942_(partial),
                ShaderPackCompatibility.active() ? shaderPath : -40f);
        // Maps the direction of the primary star onto Minecraft's sun direction.
        Quaternionf initialMap = rotation(idealizedSun, trueSun);
        // Observer's surface normal on the planet, from its offset within the planet cell.
        double equatorialPhase = ((mc.f_91074_.m_20185_() - DeepSpaceTravel.cellX(sky.planetId())) / 1_024.0) * Math.PI * 2.0;
        Vector3f skyNormal = new Vector3f((float) Math.sin(equatorialPhase), (float) Math.cos(equatorialPhase), 0);
        initialMap.invert(new Quaternionf()).transform(skyNormal);
        // The eye moves out along that normal by 16 for moons and 68 otherwise, and the final map
        // is rebuilt from that point, so directions and eclipses follow where the player stands.
        double actualRadius = DeepSpaceClientEnvironment.getBodyKind() == DeepSpacePlanetEntity.MOON ? 16 : 68;
        Vec3 eclipseEye = eye.m_82549_(new Vec3(skyNormal.x, skyNormal.y, skyNormal.z)
                .m_82490_(actualRadius));
        Vec3 actualSun = starPosition.m_82546_(eclipseEye).m_82541_();
        Quaternionf map = rotation(actualSun, trueSun);
        Vector3f scratch = new Vector3f();
        List<Body> bodies = new ArrayList<>();
        for (DeepSpaceLandmarksPacket.Entry entry : entries.values()) {
            Vec3 point = new Vec3(entry.x(), entry.y(), entry.z()).m_82546_(eclipseEye);
            // Held at 1 or more so nearly coincident positions do not divide by zero.
            double distance = Math.max(1.0, point.m_82553_());
            scratch.set((float) (point.f_82479_ / distance), (float) (point.f_82480_ / distance),
                    (float) (point.f_82481_ / distance));
            map.transform(scratch);
            // Apparent disc size, clamped so distant bodies stay visible.
            float radius = entry.bodyKind() == DeepSpacePlanetEntity.STAR
                    ? (float) Math.max(2.3, Math.min(7.0, 13_000.0 / Math.max(1_000.0, distance)))
                    : (float) Math.min(26.0, 85.0 * GalaxyNavigationService.radius(entry) / Math.max(100.0, distance));
            CelestialLightModel.Disc disc = new CelestialLightModel.Disc(entry.id(),
                    new Vec3(scratch.x, scratch.y, scratch.z).m_82541_(), distance,
                    Math.atan(radius / 85.0f), entry.bodyKind() == DeepSpacePlanetEntity.STAR);
            // Takes the direction from the body to the star, rotates it into the sky frame, then
            // into a frame where the disc faces +z.
            Vec3 lightPoint = starPosition.m_82546_(new Vec3(entry.x(), entry.y(), entry.z())).m_82541_();
            scratch.set((float) lightPoint.f_82479_, (float) lightPoint.f_82480_, (float) lightPoint.f_82481_);
            map.transform(scratch);
            rotation(new Vec3(0, 0, 1), disc.direction()).invert().transform(scratch);
            bodies.add(new Body(entry, disc, radius, new Vec3(scratch.x, scratch.y, scratch.z)));
        }
        // Sorted by distance, farthest first.
        bodies.sort(Comparator.comparingDouble((Body body) -> body.disc.distance()).reversed());
        Body solar = primary == null ? null : bodies.stream()
                .filter(body -> body.entry.id() == primary.id()).findFirst().orElse(null);
        // Rises linearly as the sun's y goes from -0.0625 to 0.0625, so y=0 gives 0.5. The eclipse
        // is scaled by it, so a covered sun below the horizon darkens nothing.
        float daylight = (float) Math.max(0, Math.min(1, (trueSun.f_82480_ + 0.0625) / 0.125));
        float eclipse = solar == null ? 0 : (float) CelestialLightModel.covered(solar.disc,
                bodies.stream().filter(body -> !CelestialDestructionClient.owns(body.entry.id()))
                        .map(Body::disc).toList()) * daylight;
        int rgb = primary == null ? 0xFFFFFF : CelestialVisual.starColor(primary.palette());
        Vector3f tint = new Vector3f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f);
        // Dividing by Rec. 709 luminance gives the tint a luminance of 1, so white stays (1,1,1)
        // and only the hue changes the light.
        tint.div(tint.dot(new Vector3f(0.2126f, 0.7152f, 0.0722f)));
        return cached = new State(List.copyOf(bodies), trueSun, tint, eclipse, daylight);
    }

    public static boolean inSpace() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        return level != null && level.m_46472_().equals(DeepSpaceTravel.SPACE);
    }

    private static State spaceState(float partial) {
        Minecraft mc = Minecraft.m_91087_();
        // Uses the camera position rather than the player, and packet == null marks the cache as a
        // space result.
        Vec3 observer = mc.f_91063_.m_109153_().m_90583_();
        if (packet == null && CelestialLighting.observer.equals(observer) && tick == mc.f_91073_.m_46467_()
                && partialBits == Float.floatToIntBits(partial)) {
            return cached;
        }
        packet = null;
        CelestialLighting.observer = observer;
        tick = mc.f_91073_.m_46467_();
        partialBits = Float.floatToIntBits(partial);
        // Only type-0 entries not owned by a destruction count; if none of them is a star, EMPTY
        // is cached.
        List<DeepSpaceLandmarksPacket.Entry> system = DeepSpaceFarLandmarks.frameBodies().stream()
                .filter(entry -> entry.type() == 0
                        && !CelestialDestructionClient.owns(entry.id())).toList();
        DeepSpaceLandmarksPacket.Entry primary = system.stream()
                .filter(entry -> entry.bodyKind() == DeepSpacePlanetEntity.STAR)
                .min(Comparator.comparingDouble(entry -> observer.m_82531_(entry.x(), entry.y(), entry.z()))).orElse(null);
        if (primary == null) {
            return cached = EMPTY;
        }
        ArrayList<Body> bodies = new ArrayList<>();
        double nearest = DeepSpaceFarLandmarks.nearestStarDistance(observer);
        for (DeepSpaceLandmarksPacket.Entry entry : system) {
            double radius = GalaxyNavigationService.radius(entry);
            double y = entry.y() + Math.min(48.0, radius);
            Vec3 point = new Vec3(entry.x(), y, entry.z()).m_82546_(observer);
            // Distance is at least radius + 1, and the asin argument is further clamped to 0.99.
            double distance = Math.max(radius + 1.0, point.m_82553_());
            int height = mc.m_91268_().m_85442_();
            int fov = ((Integer) mc.f_91066_.m_231837_().m_231551_()).intValue();
            // The projected pixel size from screen height and field of view picks the detail
            // scale; for stars the scale also uses the nearest star's distance.
            double pixels = CelestialDetailPolicy.pixels(radius, distance, height, fov);
            double scale = entry.bodyKind() == DeepSpacePlanetEntity.STAR
                    ? CelestialDetailPolicy.starScale(distance, nearest, pixels) : CelestialDetailPolicy.distanceScale(distance, pixels);
            bodies.add(new Body(entry, new CelestialLightModel.Disc(entry.id(), point.m_82541_(), distance,
                    Math.asin(Math.min(0.99, radius * scale / distance)),
                    entry.bodyKind() == DeepSpacePlanetEntity.STAR), (float) radius, Vec3.f_82478_));
        }
        // primary was taken from system, so its body is always found.
        Body sun = bodies.stream().filter(body -> body.entry.id() == primary.id()).findFirst().orElseThrow();
        int rgb = CelestialVisual.starColor(primary.palette());
        Vector3f tint = new Vector3f(((rgb >> 16) & 255) / 255f, ((rgb >> 8) & 255) / 255f, (rgb & 255) / 255f);
        tint.div(tint.dot(new Vector3f(0.2126f, 0.7152f, 0.0722f)));
        // In space the sun direction is the star's own direction, and daylight is always 1.
        return cached = new State(List.copyOf(bodies), sun.disc.direction(), tint,
                (float) CelestialLightModel.covered(sun.disc, bodies.stream().map(Body::disc).toList()), 1f);
    }

    /**
     * Gives the shortest-arc rotation that turns from onto to.
     */
    private static Quaternionf rotation(Vec3 from, Vec3 to) {
        return new Quaternionf().rotationTo((float) from.f_82479_, (float) from.f_82480_, (float) from.f_82481_,
                (float) to.f_82479_, (float) to.f_82480_, (float) to.f_82481_);
    }
}
