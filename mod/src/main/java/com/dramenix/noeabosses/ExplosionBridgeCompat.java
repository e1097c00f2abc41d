/*
 * Decides whether an explosion whose source id is "generic" should leave terrain intact, by
 * reading two static fields of an optional bridge class through reflection. The lookup runs once,
 * when BridgeState is first initialised. It succeeds only if both required mods are loaded at the
 * exact pinned versions; on any failure ACCESS stays null and every call returns false.
 */
package com.dramenix.noeabosses;

import java.lang.reflect.Field;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.server.ServerLifecycleHooks;

public final class ExplosionBridgeCompat {
    private static final String BRIDGE_CLASS = "com.dmzexplosion.bridge.KiExplosionHook";

    public static boolean preserveTerrain(String sourceId) {
        // The id check comes first, so other sources never trigger the reflective lookup.
        if (!"generic".equals(sourceId)) return false;
        // Reading ACCESS initialises the nested record, which runs findBridge once; the result,
        // including null, is kept for the life of the class.
        BridgeState state = BridgeState.ACCESS;
        if (state == null) return false;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || !server.m_18695_()) return false;
        try {
            // True only when the bridge's ours flag is set and currentBreaksBlocks is false; both
            // fields are static, hence the null receiver.
            return state.active().getBoolean(null) && !state.breaksBlocks().getBoolean(null);
        } catch (IllegalAccessException inaccessible) {
            return false;
        }
    }

    private record BridgeState(Field active, Field breaksBlocks) {
        private static final BridgeState ACCESS = findBridge();
    }

    private static BridgeState findBridge() {
        // Versions must match exactly as strings, so any other version of either mod disables the
        // bridge.
        if (!hasVersion("dmzexplosionbridge", "1.0.4")
                || !hasVersion("explosionoverhaul", "0.2.3.0-forge")) return null;
        try {
            // Passing false skips static initialisation of the bridge class during the lookup.
            Class<?> bridge = Class.forName(BRIDGE_CLASS, false, ExplosionBridgeCompat.class.getClassLoader());
            Field active = bridge.getDeclaredField("ours");
            Field breaksBlocks = bridge.getDeclaredField("currentBreaksBlocks");
            if (!active.trySetAccessible() || !breaksBlocks.trySetAccessible()) return null;
            return new BridgeState(active, breaksBlocks);
        } catch (ReflectiveOperationException | LinkageError | SecurityException unavailable) {
            return null;
        }
    }

    private static boolean hasVersion(String modId, String version) {
        return ModList.get().getModContainerById(modId)
                .map(mod -> version.equals(mod.getModInfo().getVersion().toString()))
                .orElse(false);
    }

    private ExplosionBridgeCompat() {
    }
}
