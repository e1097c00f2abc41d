/*
 * Hooks WorldBossManager so Janemba restart recovery and the lowered arena take part in boss
 * sessions. onBossEngaged yields a null session when recovery refuses the boss. onPlayerLogin
 * first lets recovery prepare the player. tickLair tells the adapter before each tick whether the
 * lair has a live session, and stops the tick right after buildArena while the lowered arena is
 * incomplete. spawnBoss is refused for an incomplete arena or an out-of-range lair.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.JanembaRestartRecovery;
import com.dramenix.noeabosses.NativeJanembaArena;
import com.dramenix.noeabosses.NativeJanembaHellAdapter;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.world.worldboss.WorldBossLair;
import com.dragonminez.server.world.worldboss.WorldBossManager;
import com.dragonminez.server.world.worldboss.WorldBossSession;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Lets restart recovery gate boss engagement and login, and defers native
 * Janemba placement and spawning until the lowered arena is complete.
 */
@Mixin(value = WorldBossManager.class, remap = false)
public abstract class NativeJanembaManagerMixin {
    /**
     * Read in tickLair to find the session for a lair by its key.
     */
    @Shadow @Final private static Map<String, WorldBossSession> ACTIVE;

    @Inject(method = "onBossEngaged", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$admitRecovery(WorldBossEntity boss, CallbackInfoReturnable<WorldBossSession> cir) {
        // A null return at HEAD replaces the native session creation, so no session is made for a
        // boss that recovery does not admit.
        if (!JanembaRestartRecovery.mayEngage(boss)) cir.setReturnValue(null);
    }

    @Inject(method = "onPlayerLogin", at = @At("HEAD"), require = 1)
    private static void noea$recoverBeforeLogin(ServerPlayer player, StatsData stats, CallbackInfo ci) {
        JanembaRestartRecovery.prepareLogin(player);
    }

    @Inject(method = "tickLair", at = @At("HEAD"), require = 1)
    private static void noea$placement(ServerLevel level, WorldBossLair lair, CallbackInfo ci) {
        Map<String, WorldBossSession> active = ACTIVE;
        WorldBossSession current = active.get(lair.key());
        // The flag is true only when a session exists for this key and has not ended; a missing or
        // ended session both give false.
        NativeJanembaHellAdapter.beforeTick(level, lair, current != null && !current.isEnded());
    }

    @Inject(method = "tickLair", at = @At(value = "INVOKE",
        target = "Lcom/dragonminez/server/world/worldboss/WorldBossLair;buildArena(Lnet/minecraft/server/level/ServerLevel;Lnet/minecraft/core/BlockPos;)V",
        shift = At.Shift.AFTER), cancellable = true, require = 1)
    private static void noea$confirmBuild(ServerLevel level, WorldBossLair lair, CallbackInfo ci) {
        // peek can return null when no entry is stored for the key, which the null check below
        // guards before entry.lair is used.
        WorldBossManager.Data.Entry entry = WorldBossManager.Data.get(level.m_7654_()).peek(lair.key());
        if ("janemba".equals(lair.key()) && entry != null && NativeJanembaHellAdapter.lower(level, entry.lair)
            && !NativeJanembaArena.completed(level, entry.lair)) {
            NativeJanembaHellAdapter.notice(level, entry.lair);
            // Cancelling just after buildArena returns skips the rest of this tickLair call
            // whenever the lowered arena is not yet completed; other lairs and non-lowered
            // positions continue normally.
            ci.cancel();
        }
    }

    @Inject(method = "spawnBoss", at = @At("HEAD"), cancellable = true, require = 1)
    private static void noea$confirmSpawn(ServerLevel level, WorldBossLair lair, WorldBossManager.Data.Entry entry,
                                          WorldBossManager.Data data, CallbackInfo ci) {
        if ("janemba".equals(lair.key()) && NativeJanembaHellAdapter.lower(level, entry.lair)
            && !NativeJanembaArena.completed(level, entry.lair)) {
            NativeJanembaHellAdapter.notice(level, entry.lair);
            ci.cancel();
            return;
        }
        // Reached only once the arena is completed. An out-of-range lair is refused silently,
        // without the notice given for an incomplete arena.
        if ("janemba".equals(lair.key()) && NativeJanembaHellAdapter.lower(level, entry.lair)
            && !NativeJanembaHellAdapter.withinNativeRange(level, entry.lair)) ci.cancel();
    }
}
