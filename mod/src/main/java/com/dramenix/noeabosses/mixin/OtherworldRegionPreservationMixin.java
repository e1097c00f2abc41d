/*
 * Checks each existing Otherworld region before the upstream loader decides what to do with it.
 * When OtherworldCompatibility asks for a region path to be preserved, the upstream check is
 * skipped and the loader's KEEP action is returned instead. All other paths go through the normal
 * inspection.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.OtherworldCompatibility;
import com.dragonminez.server.world.dimension.OtherworldRegionLoader;

import java.nio.file.Path;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Keeps existing Otherworld regions that the compatibility layer wants preserved. */
@Mixin(value = OtherworldRegionLoader.class, remap = false)
@SuppressWarnings("UnusedMixin")
public abstract class OtherworldRegionPreservationMixin {
    @Inject(method = "inspectExistingRegion", at = @At("HEAD"), cancellable = true, require = 1)
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void noea$preserveExisting(
            final String name, final Path path, final CallbackInfoReturnable<Object> result) {
        // Paths that are not to be preserved fall through to the upstream inspection unchanged.
        if (!OtherworldCompatibility.preserveExistingRegion(path)) return;
        try {
            // RegionAction is looked up by name and the KEEP constant is read through a raw
            // Enum.valueOf. The result is typed as Object, matching the callback's generic type.
            Class<?> action = Class.forName(
                    "com.dragonminez.server.world.dimension.OtherworldRegionLoader$RegionAction");
            Object keepGeneratedRegion = Enum.valueOf((Class) action, "KEEP");
            result.setReturnValue(keepGeneratedRegion);
        } catch (final ReflectiveOperationException exception) {
            // A missing RegionAction class fails the inspection with the region path instead of
            // letting the upstream decision run silently.
            throw new IllegalStateException(
                    "Cannot preserve existing Otherworld region " + path, exception);
        }
    }
}
