/*
 * Runs at the end of the Encounters join handler and passes each living entity that has just
 * joined a server level to SparkingCompatibility.handOffFilmActor.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.SparkingCompatibility;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Hands newly spawned story actors over to the addon's film handling. */
@Pseudo
@Mixin(targets = "com.yami.dmzsparking.story.Encounters", remap = false)
public abstract class SparkingFilmActorMixin {
    @Inject(method = "onJoin(Lnet/minecraftforge/event/entity/EntityJoinLevelEvent;)V", at = @At("TAIL"), require = 0)
    private static void noea$replaceFilmStandIn(EntityJoinLevelEvent event, CallbackInfo callback) {
        // Canceled joins are skipped, and so are entities loaded from disk. An existing actor
        // coming back with its chunk is therefore never handed off again; only fresh joins are.
        if (event.isCanceled() || event.loadedFromDisk()) return;
        // Client-side levels and non-living entities fail these pattern checks and are ignored.
        if (event.getLevel() instanceof ServerLevel level && event.getEntity() instanceof LivingEntity enemy) {
            SparkingCompatibility.handOffFilmActor(level, enemy);
        }
    }
}
