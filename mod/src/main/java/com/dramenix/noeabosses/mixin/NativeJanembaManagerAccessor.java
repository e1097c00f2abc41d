/*
 * Exposes WorldBossManager's private static ACTIVE map of sessions, keyed by string. The method
 * body only throws because Mixin replaces it with a field read when the accessor is applied.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.server.world.worldboss.WorldBossManager;
import com.dragonminez.server.world.worldboss.WorldBossSession;

import java.util.Map;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = WorldBossManager.class, remap = false)
public interface NativeJanembaManagerAccessor {
    @Accessor("ACTIVE")
    static Map<String, WorldBossSession> noea$active() { throw new AssertionError(); }
}
