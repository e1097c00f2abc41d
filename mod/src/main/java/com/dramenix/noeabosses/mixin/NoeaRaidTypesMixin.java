/*
 * After each upstream RaidTypes reload, adds a RaidType for every bundled definition from
 * NativeRaidDefinitions to the registry. A bundled id is skipped when the reloaded configuration
 * already defines it, so configured definitions take precedence.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.raid.NativeRaidDefinitions;
import com.dragonminez.common.config.RaidDefinition;
import com.dragonminez.server.world.raid.RaidType;
import com.dragonminez.server.world.raid.RaidTypes;

import java.util.Map;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Registers the bundled definitions unless configured definitions already use their ids. */
@Mixin(value = RaidTypes.class, remap = false)
public abstract class NoeaRaidTypesMixin {
    @Shadow @Final private static Map<String, RaidType> REGISTRY;

    @Inject(method = "reload", at = @At("RETURN"), require = 1)
    private static void noea$append(
            final Map<String, RaidDefinition> definitions, final CallbackInfo callback) {
        // Both checks must pass: the id must be absent from the configured map, and putIfAbsent
        // also keeps any registry entry already stored under that id.
        NativeRaidDefinitions.definitions().forEach((id, definition) -> {
            if (!definitions.containsKey(id))
                REGISTRY.putIfAbsent(id, new RaidType(id, definition));
        });
    }
}
