/*
 * Keeps the celestial destruction events the server sends, ages them by game time, and uses them
 * for camera shake on a planet surface and for drawing in space. accept stores up to 32 packets by
 * id together with the game time they arrived, and current rebuilds a packet at its present age.
 * tick drops expired events and clears everything when the level changes or leaves both
 * dimensions. render draws each event through its own buffer source, pulling far events inside the
 * far distance and resizing them with the detail policy.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.CelestialDestructionPacket;
import com.dramenix.noeabosses.CelestialDestructionStyle;
import com.dramenix.noeabosses.CelestialDetailPolicy;
import com.dramenix.noeabosses.DeepSpaceTravel;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class CelestialDestructionClient
{
    /**
     * A private buffer source, flushed at the end of render.
     */
    private static final MultiBufferSource.BufferSource BUFFERS
            = MultiBufferSource.m_109898_(new BufferBuilder(65536));

    private record Seen(CelestialDestructionPacket packet, long received) { }

    /**
     * Insertion order keeps the oldest entry first for eviction.
     */
    private static final Map<Long, Seen> ACTIVE = new LinkedHashMap<>();
    /**
     * The level the entries belong to, compared by reference.
     */
    private static Object world;

    public static void accept(CelestialDestructionPacket packet)
    {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null || !packet.valid())
        {
            return;
        }
        if (world != level)
        {
            ACTIVE.clear();
            world = level;
        }
        // With 32 entries held and a new id, the oldest entries are dropped. An id already present
        // is overwritten with no eviction and keeps its place in the order.
        while (ACTIVE.size() >= 32 && !ACTIVE.containsKey(packet.id()))
        {
            ACTIVE.remove(ACTIVE.keySet().iterator().next());
        }
        ACTIVE.put(packet.id(), new Seen(packet, level.m_46467_()));
    }

    public static void reset()
    {
        ACTIVE.clear();
        world = null;
    }

    public static boolean owns(long id)
    {
        return ACTIVE.containsKey(id);
    }

    public static CelestialDestructionPacket current(long id)
    {
        Seen seen = ACTIVE.get(id);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // The age advances with the level's game time since the packet arrived.
        return seen == null || level != world ? null
                : seen.packet.atAge((int) (level.m_46467_() - seen.received + seen.packet.age()));
    }

    public static List<CelestialDestructionPacket> visible()
    {
        return ACTIVE.keySet().stream().map(CelestialDestructionClient::current).filter(Objects::nonNull).toList();
    }

    @SubscribeEvent
    public static void shake(ViewportEvent.ComputeCameraAngles angles)
    {
        Minecraft mc = Minecraft.m_91087_();
        Vec3 origin = PlanetSkyEffects.origin();
        // Shake needs the planet surface, a sky origin and a setting above zero.
        if (mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)
                || origin == null || mc.f_91066_.m_231924_().m_231551_() <= 0.0D)
        {
            return;
        }

        // The strongest collapse within its first 100 ticks sets the shake, fading with time and distance.
        float strength = 0.0F;
        for (CelestialDestructionPacket event : visible())
        {
            float t = event.age() - CelestialDestructionStyle.collapseTicks(event.kind());
            if (t < 0.0F || t > 100.0F) continue;
            double distance = origin.m_82554_(new Vec3(event.x(), event.y(), event.z()));
            // Example: 28 ticks after collapse at distance 3000, strength is e to the power -1
            // times 0.5 times 1.4, about 0.26. At distance 6000 or more it is zero.
            strength = Math.max(strength, (float) (Math.exp(-t / 28.0F)
                    * (1.0D - Math.min(1.0D, distance / 6000.0D)) * 1.4D));
        }
        strength *= mc.f_91066_.m_231924_().m_231551_().floatValue();

        // Pitch and yaw use different frequencies, and yaw moves at 0.6 times the strength.
        double phase = mc.f_91073_.m_46467_() + angles.getPartialTick();
        angles.setPitch(angles.getPitch() + (float) Math.sin(phase * 1.7D) * strength);
        angles.setYaw(angles.getYaw() + (float) Math.cos(phase * 1.3D) * strength * 0.6F);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event)
    {
        if (event.phase != TickEvent.Phase.END) return;
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // A new level, no level, or any other dimension clears all entries and records the current
        // level.
        if (level != world || level == null
                || (!level.m_46472_().equals(DeepSpaceTravel.SPACE)
                && !level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE)))
        {
            ACTIVE.clear();
            world = level;
            return;
        }
        ACTIVE.values().removeIf(v -> {
            // Uses the same age as current. Each expired entry is also forgotten by
            // PlanetSkyEffects.
            boolean expired = level.m_46467_() - v.received + v.packet.age()
                    >= CelestialDestructionStyle.lifetime(v.packet.kind());
            if (expired) PlanetSkyEffects.forget(v.packet.id());
            return expired;
        });
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event)
    {
        Minecraft mc = Minecraft.m_91087_();
        // With a shader pack active this draws after the whole level instead of after entities.
        RenderLevelStageEvent.Stage stage = ShaderPackCompatibility.active() ? RenderLevelStageEvent.Stage.AFTER_LEVEL
                : RenderLevelStageEvent.Stage.AFTER_ENTITIES;
        if (DeadSpaceVisibility.hidden() || event.getStage() != stage
                || mc.f_91073_ == null || !mc.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE) || ACTIVE.isEmpty())
        {
            return;
        }

        Vec3 camera = event.getCamera().m_90583_();
        MultiBufferSource.BufferSource buffers = BUFFERS;
        PoseStack pose = CelestialSkyPass.worldPose(event);
        if (pose == null) return;
        // Example: an option value of 12 gives a far distance of 180; the floor is 72.
        double far = Math.max(72.0D, mc.f_91066_.m_193772_() * 15.0D);
        for (Seen v : ACTIVE.values())
        {
            CelestialDestructionPacket p = v.packet;
            Vec3 delta = new Vec3(p.x(), p.y(), p.z()).m_82546_(camera);
            double actual = Math.max(0.01D, delta.m_82553_());
            double scale = CelestialDestructionStyle.projection(actual, far) / actual;
            Vec3 projected = delta.m_82490_(scale);
            float age = mc.f_91073_.m_46467_() - v.received + p.age() + event.getPartialTick();
            // The extent grows 0.10 radius per tick after collapse: radius 10 at 50 ticks past
            // collapse gives 100.
            double visualRadius = p.radius() * (5.0D + Math.max(0.0F,
                    age - CelestialDestructionStyle.collapseTicks(p.kind())) * 0.10D);
            // Keep the whole effect, including its growing extent, inside the far distance.
            scale = Math.min(scale, far * 0.85D / (actual + visualRadius));
            projected = delta.m_82490_(scale);
            double pixels = CelestialDetailPolicy.pixels(p.radius(), actual, mc.m_91268_().m_85442_(),
                    mc.f_91066_.m_231837_().m_231551_().intValue());
            // Kind 4 is scaled against the nearest star; the others by distance alone.
            scale *= p.kind() == 4
                    ? CelestialDetailPolicy.starScale(actual,
                    DeepSpaceFarLandmarks.nearestStarDistance(camera), pixels)
                    : CelestialDetailPolicy.distanceScale(actual, pixels);

            pose.m_85836_();
            pose.m_85837_(projected.f_82479_, projected.f_82480_, projected.f_82481_);
            // The last argument marks events more than 4000 away.
            CelestialDestructionVisual.render(pose, DeadSpaceVisibility.fade(buffers), p, age, (float) scale,
                    camera.m_82546_(new Vec3(p.x(), p.y(), p.z())), actual > 4000.0D);
            pose.m_85849_();
        }
        // Flushes everything drawn in this pass at once.
        buffers.m_109911_();
    }
}
