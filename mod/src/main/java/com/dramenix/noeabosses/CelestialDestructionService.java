/*
 * Tracks planet destruction animations per server level, keyed by planet id. begin starts or
 * resumes an entry when a detonating body is created or reloaded, and it takes the start time from
 * saved data. The end-of-tick handler ages each entry, drives the body's detonation clock up to
 * the collapse, records completion once and drops the entry after its lifetime. Packets go out on
 * start and every 20 ticks to nearby players in space or on a planet surface. Levels are held
 * weakly, and all entries are cleared when the server stops.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class CelestialDestructionService {
    /**
     * lastTick starts at -1 so that the first advance at age 0 still applies phase 0.
     */
    private static final class Active {
        final CelestialDestructionPacket packet;
        final long began; boolean finished; int lastTick; DeepSpacePlanetEntity body;
        Active(CelestialDestructionPacket packet, long began, DeepSpacePlanetEntity body){this.packet=packet;this.began=began;this.body=body;lastTick=-1;}
        /**
         * Clamping to 0..Integer.MAX_VALUE keeps a start in the future at age 0 and stops a very
         * old start from overflowing the int.
         */
        int age(long now){return (int)Math.min(Integer.MAX_VALUE, Math.max(0,now-began));}
    }
    private static final Map<ServerLevel, LinkedHashMap<Long, Active>> ACTIVE = new WeakHashMap<>();

    public static void begin(ServerLevel level, DeepSpacePlanetEntity body, int savedAge) {
        DeepSpaceSavedData saved = DeepSpaceSavedData.get(level);
        if (saved.isDestructionComplete(body.getPlanetId())) { body.m_146870_(); return; }
        LinkedHashMap<Long, Active> map = ACTIVE.computeIfAbsent(level, ignored -> new LinkedHashMap<>());
        Active active = map.get(body.getPlanetId());
        // A finished entry that is still waiting out its lifetime is dropped and rebuilt below
        // from saved data.
        if (active != null && active.finished) { map.remove(body.getPlanetId()); active = null; }
        if (active != null) {
            // A second copy of a body that is still exploding is discarded.
            if (active.body != body) { if (!active.body.m_213877_()) { body.m_146870_(); return; } active.body = body; }
            // The surviving body's clock is set to the running entry's age, so a reloaded copy
            // resumes mid-explosion.
            body.setDetonationClock(active.age(level.m_46467_()));
            return;
        }
        // The proposed start is savedAge ticks before now (savedAge 30 at time 1000 proposes 970),
        // and a negative savedAge proposes now; saved data decides which start is used.
        long began = saved.destructionStart(body.getPlanetId(), level.m_46467_() - Math.max(0, savedAge));
        int age = (int)Math.min(Integer.MAX_VALUE, Math.max(0, level.m_46467_() - began));
        Vec3 p = body.getVisualCenter();
        CelestialDestructionPacket packet = new CelestialDestructionPacket(body.getPlanetId(), body.getPlanetSeed(), p.f_82479_, p.f_82480_, p.f_82481_, body.getVisualRadius(), body.getBodyKind(), body.getPalette(), 0);
        // An invalid packet means nothing is tracked and nothing is sent.
        if (!packet.valid()) return;
        // At 32 entries, the oldest finished entries are evicted in insertion order; if none has
        // finished, the map grows past 32.
        while (map.size() >= 32) {
            Optional<Map.Entry<Long, Active>> old = map.entrySet().stream().filter(e -> e.getValue().finished).findFirst();
            if (old.isEmpty()) break; map.remove(old.get().getKey());
        }
        active = new Active(packet, began, body);
        map.put(packet.id(), active);
        body.setDetonationClock(age);
        // A restored clock may already be past the collapse; remove the body right away.
        if (age >= CelestialDestructionStyle.collapseTicks(packet.kind())) body.m_146870_();
        if (packet.atAge(age).valid()) send(level, packet.atAge(age));
    }

    @SubscribeEvent public static void loaded(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof DeepSpacePlanetEntity body)) return;
        if (DeepSpaceSavedData.get(level).isDestructionComplete(body.getPlanetId())) { event.setCanceled(true); body.m_146870_(); }
        else if (body.isDetonating()) { begin(level, body, body.getDetonationTick()); if (body.m_213877_()) event.setCanceled(true); }
    }

    /**
     * Each phase is applied at most once, as age only moves forward, and it is capped at the
     * collapse tick. At collapse the entry is marked finished. If saved data refuses completion,
     * the body is discarded and the tick handler is skipped.
     */
    private static void advance(ServerLevel level, Active active, int age) {
        if (active.finished || age <= active.lastTick) return;
        int collapse = CelestialDestructionStyle.collapseTicks(active.packet.kind());
        int phase = Math.min(age, collapse); active.lastTick = phase;
        active.body.setDetonationClock(phase);
        if (phase >= collapse) {
            active.finished = true;
            if (!DeepSpaceSavedData.get(level).completeDestruction(active.packet.id())) { active.body.m_146870_(); return; }
        }
        DeepSpaceEvents.handlePlanetDetonationTick(level, active.body, phase);
    }

    private static void send(ServerLevel level, CelestialDestructionPacket packet) {
        double range=V1Config.value(V1Config.DESTRUCTION_RANGE);
        for(ServerPlayer viewer:level.m_7654_().m_6846_().m_11314_()){
            // Only viewers in space or on a planet surface qualify; surface viewers are measured
            // from their galaxy origin instead of their own position.
            boolean space=viewer.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE);
            boolean surface=viewer.m_9236_().m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE);
            if(!space&&!surface)continue;
            Vec3 origin=space?viewer.m_20182_():GalaxyNavigationService.origin(viewer);
            // Squared distance is compared with squared range, so no square root is needed.
            if(origin.m_82557_(new Vec3(packet.x(), packet.y(), packet.z()))<=range*range)DeepSpaceNetwork.destruction(viewer,packet);
        }
    }

    public static List<CelestialDestructionPacket> snapshot(ServerLevel level) {
        LinkedHashMap<Long, Active> map = ACTIVE.get(level); if (map == null) return List.of();
        // Each entry is rebuilt at its current age, in insertion order, and invalid packets are
        // skipped.
        return map.values().stream().map(a -> a.packet.atAge(a.age(level.m_46467_()))).filter(CelestialDestructionPacket::valid).toList();
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerLevel level : event.getServer().m_129785_()) {
            LinkedHashMap<Long, Active> map = ACTIVE.get(level); if (map == null) continue;
            // Iterating over a copy allows entries to be removed inside the loop.
            for (Active active : List.copyOf(map.values())) {
                int age = active.age(level.m_46467_()); advance(level, active, age);
                // An entry outlives its collapse until its lifetime ends, for example 200 + 800 =
                // 1000 ticks for a star, and keeps resending every 20 ticks until then.
                if (age >= CelestialDestructionStyle.lifetime(active.packet.kind())) map.remove(active.packet.id());
                else if (level.m_46467_() % 20L == 0L) send(level, active.packet.atAge(age));
            }
        }
    }
    @SubscribeEvent public static void stop(ServerStoppedEvent ignored) { ACTIVE.clear(); }
    private CelestialDestructionService() {}
}
