/*
 * Drives an optional, reflection-only hand-off to Sodium's chunk tracking and section manager when
 * the player arrives in a level. arrived records the current level and arms two frames. Each
 * finishTerrain call then spends one armed frame: it cancels stale jobs on unbuilt sections, runs
 * repeated update, build and upload passes with culling off, and restores culling. copiedLight
 * reports chunk positions to Sodium's tracker. All of them share the static fields, and a
 * reflective failure goes through disable, which stops both paths for the rest of the session.
 */
package com.dramenix.noeabosses.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class TransitionTerrain {
    /**
     * The number of armed frames left for finishTerrain. It is 2 after arrived, drops by one per
     * run, and becomes 0 on a level change or failure.
     */
    private static int frames;
    private static ClientLevel level;
    /**
     * Once this is true, copiedLight and finishTerrain return immediately, and nothing here resets
     * it.
     */
    private static boolean unavailable;
    /**
     * Reflective handles looked up on the first copiedLight call and reused afterwards.
     */
    private static Method tracker;
    private static Method ready;

    public static void copiedLight(ClientLevel world, int x, int z) {
        if (unavailable) return;
        try {
            if (tracker == null) {
                tracker = Class.forName("me.jellysquid.mods.sodium.client.render.chunk.map.ChunkTrackerHolder").getMethod("get", ClientLevel.class);
                ready = Class.forName("me.jellysquid.mods.sodium.client.render.chunk.map.ChunkTracker").getMethod("onChunkStatusAdded", int.class, int.class, int.class);
            }
            // The first invoke uses a null receiver, so get must be static. Its result receives
            // the chunk at x, z with the fixed value 3.
            ready.invoke(tracker.invoke(null, world), x, z, 3);
        } catch (ClassNotFoundException absent) {
            unavailable = true;
        } catch (ReflectiveOperationException failure) {
            disable(failure);
        }
    }

    public static void arrived() {
        Minecraft mc = Minecraft.m_91087_();
        level = mc.f_91073_;
        // Prepare terrain on the next two frames.
        frames = 2;
        mc.f_91060_.m_109826_();
    }

    /** Forces Sodium's section manager to build and upload terrain for the new level. */
    public static void finishTerrain(Object renderer, Camera camera, Object viewport, int frame, boolean spectator) {
        // Runs only while frames remain and the hooks still work, and not while
        // ShaderPackCompatibility.shadowPass() reports true.
        if (frames <= 0 || unavailable || ShaderPackCompatibility.shadowPass()) return;
        // Stop once the level has changed since arrival.
        if (level != Minecraft.m_91087_().f_91073_) { frames = 0; return; }
        // The counter is decremented before any reflective work, so a call that fails or finds no
        // manager still uses up one frame.
        frames--;
        Minecraft mc = Minecraft.m_91087_();
        // The current value is saved so the finally block can put it back whatever happens after
        // it is switched off.
        boolean culling = mc.f_90980_;
        try {
            java.lang.reflect.Field field = renderer.getClass().getDeclaredField("renderSectionManager");
            field.setAccessible(true);
            Object manager = field.get(renderer);
            if (manager == null) return;
            Class<?> type = manager.getClass();
            // Methods are looked up on every call from the runtime classes, and update is matched
            // against the viewport argument's own class.
            Method update = type.getMethod("update", Camera.class, viewport.getClass(), int.class, boolean.class);
            Method build = type.getMethod("updateChunks", boolean.class);
            Method upload = type.getMethod("uploadChunks");
            java.lang.reflect.Field sectionsField = type.getDeclaredField("sectionByPosition");
            sectionsField.setAccessible(true);
            Collection<?> sections = ((Map<?, ?>) sectionsField.get(manager)).values();
            // The first section's class supplies the method for all sections, so every section is
            // expected to share that class; with no sections, the marking steps below are skipped.
            Method visited = sections.isEmpty() ? null
                    : sections.iterator().next().getClass().getMethod("setLastVisibleFrame", int.class);
            // Unbuilt sections with a pending job get it cancelled and an initial build scheduled.
            if (!sections.isEmpty()) {
                Class<?> sectionType = sections.iterator().next().getClass();
                Method built = sectionType.getMethod("isBuilt");
                Method job = sectionType.getMethod("getBuildCancellationToken");
                Class<?> tokenType = Class.forName("me.jellysquid.mods.sodium.client.util.task.CancellationToken");
                Method clearJob = sectionType.getMethod("setBuildCancellationToken", tokenType);
                Class<?> updateType = Class.forName("me.jellysquid.mods.sodium.client.render.chunk.ChunkUpdateType");
                Method schedule = sectionType.getMethod("setPendingUpdate", updateType);
                Object initial = updateType.getField("INITIAL_BUILD").get(null);
                for (Object section : sections) {
                    // Built sections, and unbuilt ones without a pending token, are left alone.
                    // Only sections holding a token are cancelled, cleared and rescheduled as
                    // INITIAL_BUILD.
                    if ((Boolean) built.invoke(section)) continue;
                    Object task = job.invoke(section);
                    if (task != null) {
                        tokenType.getMethod("setCancelled").invoke(task);
                        clearJob.invoke(section, new Object[] {null});
                        schedule.invoke(section, initial);
                    }
                }
            }
            // Collect the render list of every section's region.
            Set<Object> lists = Collections.newSetFromMap(new IdentityHashMap<>());
            if (!sections.isEmpty()) {
                Method region = sections.iterator().next().getClass().getMethod("getRegion");
                for (Object section : sections) {
                    Object r = region.invoke(section);
                    lists.add(r.getClass().getMethod("getRenderList").invoke(r));
                }
            }
            Method reset = lists.isEmpty() ? null : lists.iterator().next().getClass().getMethod("reset", int.class);
            // Run three update, build and upload passes with culling off, each starting
            // from sections and render lists marked as seen in the previous frame.
            mc.f_90980_ = false;
            for (int pass = 0; pass < 3; pass++) {
                // With frame = 100, for example, everything is marked 99 before each of the three
                // updates. Each pass then calls build with true and upload after it.
                if (visited != null) for (Object section : sections) visited.invoke(section, frame - 1);
                if (reset != null) for (Object list : lists) reset.invoke(list, frame - 1);
                update.invoke(manager, camera, viewport, frame, spectator);
                build.invoke(manager, true);
                upload.invoke(manager);
            }
            // Everything is marked again so the final update, with culling restored, starts from
            // the same state as the passes did.
            if (visited != null) for (Object section : sections) visited.invoke(section, frame - 1);
            if (reset != null) for (Object list : lists) reset.invoke(list, frame - 1);
            // Restore culling and run a final update.
            mc.f_90980_ = culling;
            update.invoke(manager, camera, viewport, frame, spectator);
            LogUtils.getLogger().debug("Noea transition terrain prepared: {} visible sections", type.getMethod("getVisibleChunkCount").invoke(manager));
        } catch (ReflectiveOperationException failure) {
            disable(failure);
        } finally {
            // This runs on success, on failure and on the early return for a null manager, so the
            // client flag is never left switched off.
            mc.f_90980_ = culling;
        }
    }

    /**
     * The shared failure path for both entry points. It logs the cause as a warning once and
     * cancels any remaining frames.
     */
    private static void disable(Exception failure) {
        unavailable = true;
        frames = 0;
        LogUtils.getLogger().warn("Noea could not prepare optional terrain renderer for a transition", failure);
    }

    private TransitionTerrain() {}
}
