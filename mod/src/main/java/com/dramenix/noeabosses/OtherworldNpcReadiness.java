/*
 * Holds back Otherworld NPC placements whose destination is not ready and spawns them later. defer
 * is consulted before a placement spawns; if the saved entities around the spot are not loaded, or
 * a native default spot sits on a legacy landmark deck with no standing room, the placement is
 * queued per level in insertion order. Once every 20 level ticks the tick handler rechecks the
 * queue and calls the native spawn method reflectively, with REPLAY set so the defer call reached
 * during that spawn lets it through. All queues are dropped when the server stops.
 */
package com.dramenix.noeabosses;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.DismountHelper;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class OtherworldNpcReadiness {
    /**
     * Weak keys let an unloaded level's queue be collected; each value maps a placement to the
     * position resolved when it was first deferred.
     */
    private static final Map<ServerLevel, LinkedHashMap<Object, Vec3>> PENDING = new WeakHashMap<>();
    private static final ThreadLocal<Boolean> REPLAY = ThreadLocal.withInitial(() -> false);

    private OtherworldNpcReadiness() {}

    /** Reflective handles into the native placement manager and its decoded Otherworld default placements. */
    private static final class NativeAccess {
        static final Class<?> RECORD;
        static final Method SPAWN;
        static final Method POSITION;
        static final Field CURRENT;
        static final Map<Object, Vec3> DEFAULTS;
        static {
            // Runs once, on first use of any handle; any lookup failure becomes
            // ExceptionInInitializerError, leaving the nested class unusable for the rest of the
            // run.
            try {
                RECORD = Class.forName("com.dragonminez.server.world.npc.NPCPlacementManager$NPCPlacement");
                SPAWN = com.dragonminez.server.world.npc.NPCPlacementManager.class.getDeclaredMethod("spawnOrUpdate", ServerLevel.class, RECORD);
                SPAWN.setAccessible(true);
                POSITION = com.dragonminez.server.world.npc.NPCPlacementManager.class.getDeclaredMethod("resolvePosition", ServerLevel.class, RECORD);
                POSITION.setAccessible(true);
                CURRENT = com.dragonminez.server.world.npc.NPCPlacementManager.class.getDeclaredField("placements");
                CURRENT.setAccessible(true);
                Method defaults = com.dragonminez.server.world.npc.NPCPlacementManager.class.getDeclaredMethod("defaultPlacements");
                defaults.setAccessible(true);
                Method parse = com.dragonminez.server.world.npc.NPCPlacementManager.class.getDeclaredMethod("parsePlacement", JsonObject.class);
                parse.setAccessible(true);
                Map<Object, Vec3> decoded = new HashMap<>();
                for (JsonElement element : (JsonArray) defaults.invoke(null)) {
                    JsonObject json = element.getAsJsonObject();
                    // Only Otherworld default entries are kept, and each parsed placement maps to
                    // the raw x, y, z from its JSON rather than to a resolved position.
                    if (!json.get("dimension").getAsString().equals("dragonminez:otherworld")) continue;
                    Object record = parse.invoke(null, json);
                    decoded.put(record, new Vec3(json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble()));
                }
                // exactNativeDefault matches against these keys through the placement's own equals
                // and hashCode.
                DEFAULTS = Map.copyOf(decoded);
            } catch (ReflectiveOperationException failure) {
                throw new ExceptionInInitializerError(failure);
            }
        }
    }

    /** Whether the placement is exactly one of the native Otherworld default placements. */
    public static boolean exactNativeDefault(Object placement) { return NativeAccess.DEFAULTS.containsKey(placement); }

    private static Vec3 position(ServerLevel level, Object placement) {
        try {
            // The resolver's result is read through its x, y and z accessors, invoked reflectively
            // in that order; each must return a double or the cast fails.
            Object resolved = NativeAccess.POSITION.invoke(null, level, placement);
            double[] values = new double[3];
            int count = 0;
            for (String name : java.util.List.of("x", "y", "z")) {
                Method accessor = resolved.getClass().getDeclaredMethod(name);
                accessor.setAccessible(true);
                values[count++] = (double) accessor.invoke(resolved);
            }
            return new Vec3(values[0], values[1], values[2]);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot resolve native NPC position", failure);
        }
    }

    private static boolean entitiesReady(ServerLevel level, Vec3 position) {
        return OtherworldEntityReadiness.loaded(level, new ChunkPos(BlockPos.m_274446_(position)), 0);
    }

    private static boolean waitsForLandmark(ServerLevel level, Object placement, Vec3 position) {
        // Placements that differ from the native defaults never wait for the landmark, only for
        // entities.
        if (!exactNativeDefault(placement)) return false;
        if (OtherworldLandmarkMigration.bounds(level).stream().anyMatch(b -> b.m_71051_(BlockPos.m_274446_(position)))) {
            // Chunk coordinates are the block x and z shifted right by four; a null chunk counts
            // as nothing to wait for, so an unloaded chunk never holds a placement back here.
            LevelChunk chunk = level.m_7726_().m_7131_(BlockPos.m_274446_(position).m_123341_() >> 4, BlockPos.m_274446_(position).m_123343_() >> 4);
            return chunk != null && OtherworldLandmarkMigration.legacyDeck(chunk)
                    && !supported(level, position);
        }
        return false;
    }

    /**
     * True when the chunks around the position are loaded and a safe standing spot exists within about one block of
     * the placement height.
     */
    private static boolean supported(ServerLevel level, Vec3 position) {
        BlockPos at = BlockPos.m_274446_(position);
        // The loops cover every chunk touched by the block and its neighbours one block away: at
        // block x 16 the range is (15>>4)=0 to (17>>4)=1, two chunk columns.
        for (int x = (at.m_123341_() - 1) >> 4; x <= (at.m_123341_() + 1) >> 4; ++x) {
            for (int z = (at.m_123343_() - 1) >> 4; z <= (at.m_123343_() + 1) >> 4; ++z) {
                if (level.m_7726_().m_7131_(x, z) == null) return false;
            }
        }
        Vec3 safe = DismountHelper.m_38441_(EntityType.f_20532_, level, at, true);
        // Allowed drift is under 1.01 blocks: placement y 64.0 accepts a spot at 65.0 but not at
        // 65.02.
        return safe != null && Math.abs(safe.f_82480_ - position.f_82480_) < 1.01D;
    }

    /** Returns true when an Otherworld placement has to wait until its destination is ready; it is then queued. */
    public static boolean defer(ServerLevel level, Object placement) {
        // During a replay the spawn is let through, which stops the tick handler from requeueing
        // the placement it is spawning.
        if (REPLAY.get() || !level.m_46472_().equals(HellService.OTHER_WORLD)) return false;
        Vec3 position = position(level, placement);
        // The chunk at the position is requested from the level before the readiness checks run.
        level.m_46745_(BlockPos.m_274446_(position));
        if (entitiesReady(level, position) && !waitsForLandmark(level, placement, position)) return false;
        LinkedHashMap<Object, Vec3> pending = PENDING.computeIfAbsent(level, unused -> new LinkedHashMap<>());
        // A placement already queued keeps its first position and is logged only once, but the
        // call still reports a deferral.
        if (pending.putIfAbsent(placement, position) == null)
            LogUtils.getLogger().info("Noea waits for saved entities/landmark before Otherworld NPC placement: {}", placement);
        return true;
    }

    public static int pendingCount(ServerLevel level) { return PENDING.getOrDefault(level, new LinkedHashMap<>()).size(); }

    @SubscribeEvent
    public static void tick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        if (level.m_46467_() % 20L != 0L) return;
        LinkedHashMap<Object, Vec3> pending = PENDING.get(level);
        if (pending == null || pending.isEmpty()) return;
        try {
            List<?> current = (List<?>) NativeAccess.CURRENT.get(null);
            Iterator<Map.Entry<Object, Vec3>> iterator = pending.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, Vec3> entry = iterator.next();
                // Placements missing from the native manager's current list are dropped without
                // spawning.
                if (!current.contains(entry.getKey())) { iterator.remove(); continue; }
                if (!entitiesReady(level, entry.getValue()) || waitsForLandmark(level, entry.getKey(), entry.getValue())) continue;
                REPLAY.set(true);
                try { NativeAccess.SPAWN.invoke(null, level, entry.getKey()); }
                finally { REPLAY.remove(); }
                // Removal happens only after a successful spawn; if the invoke throws, the entry
                // stays and the rest of this round is skipped through the exception below.
                iterator.remove();
                LogUtils.getLogger().info("Noea resumed native default Otherworld NPC after its destination became supported: {}", entry.getKey());
            }
            if (pending.isEmpty()) PENDING.remove(level);
        } catch (ReflectiveOperationException failure) {
            throw new IllegalStateException("Cannot resume native Otherworld NPC placement", failure);
        }
    }

    /**
     * Clearing affects every level's queue, but REPLAY.remove only resets the flag for the thread
     * handling the stop event.
     */
    @SubscribeEvent public static void stopped(ServerStoppedEvent event) { PENDING.clear(); REPLAY.remove(); }
}
