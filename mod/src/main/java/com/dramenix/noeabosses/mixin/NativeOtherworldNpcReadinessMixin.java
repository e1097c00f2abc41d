/*
 * Hooks NPC placement: spawnOrUpdate is cancelled whenever OtherworldNpcReadiness defers the
 * placement, so it runs again only on a later call. findPlacedEntity first lets
 * OtherworldNpcDuplicateArchive handle duplicates for the id and then continues with its own
 * lookup, whose result is left unchanged.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.OtherworldNpcDuplicateArchive;
import com.dramenix.noeabosses.OtherworldNpcReadiness;
import com.dragonminez.server.world.npc.NPCPlacementManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Defers native NPC placements whose landmarks are not ready yet, and
 * archives native duplicates before the native placed-entity lookup runs.
 */
@Mixin(value = NPCPlacementManager.class, remap = false)
public abstract class NativeOtherworldNpcReadinessMixin {
    @Inject(method = "spawnOrUpdate", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$waitForNativeLandmark(ServerLevel level,
                                                   @Coerce Object placement,
                                                   CallbackInfo callback) {
        // @Coerce lets the handler take the placement as Object, without naming its type.
        if (OtherworldNpcReadiness.defer(level, placement)) callback.cancel();
    }

    @Inject(method = "findPlacedEntity", at = @At("HEAD"), require = 1)
    private static void noea$archiveNativeDuplicates(ServerLevel level,
                                                     String id,
                                                     CallbackInfoReturnable<Entity> callback) {
        // Runs at HEAD with no cancel, so the archive step happens before the native lookup for
        // the same id every time.
        OtherworldNpcDuplicateArchive.beforeNativeCleanup(level, id);
    }
}
