/*
 * Gives static access to WorldBossContribution's SESSIONS map, keyed by string and then by player
 * UUID to a Score, and to its DIRTY set of strings.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.server.world.worldboss.WorldBossContribution;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = WorldBossContribution.class, remap = false)
public interface NativeJanembaContributionAccessor {
    @Accessor("SESSIONS")
    static Map<String, Map<UUID, WorldBossContribution.Score>> noea$sessions() {
        // The mixin replaces this body, so the throw runs only if the accessor was not applied.
        throw new AssertionError();
    }

    @Accessor("DIRTY")
    static Set<String> noea$dirty() {
        throw new AssertionError();
    }
}
