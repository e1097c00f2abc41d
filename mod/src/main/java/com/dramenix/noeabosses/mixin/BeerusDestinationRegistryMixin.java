/*
 * After the registry's apply finishes, replaces the static serverDestinations list with the list
 * returned by BeerusDestinationPolicy.patch.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.BeerusDestinationPolicy;
import com.dragonminez.common.spacepod.SpacePodDestinationDefinition;
import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.google.gson.JsonElement;

import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.profiling.ProfilerFiller;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Patches the server destinations after DMZ has applied its data-pack entries.
 */
@Mixin(value = SpacePodDestinationRegistry.class, remap = false)
public abstract class BeerusDestinationRegistryMixin {

    /**
     * Shadow binds to the registry's own static field, so the assignment below replaces the list
     * that the registry's other code reads.
     */
    @Shadow
    private static List<SpacePodDestinationDefinition> serverDestinations;

    /**
     * TAIL placement means patch receives the list as apply left it, including the data-pack
     * entries.
     */
    @Inject(method = "apply", at = @At("TAIL"), remap = false)
    private void noeabosses$authorizeBeerusPlaceholder(
            Map<ResourceLocation, JsonElement> object,
            ResourceManager manager,
            ProfilerFiller profiler,
            CallbackInfo callback
    ) {
        // Runs each time apply completes, so every newly loaded list is patched.
        serverDestinations = BeerusDestinationPolicy.patch(serverDestinations);
    }
}
