/*
 * Hooks the upstream Raid lifecycle so that raids from the bundled definitions are driven by
 * NativeRaidBridge. The hooks cover boss bar updates, ticking, spawning, victory checks, rewards,
 * ending and persistence. Each hook hands the Raid instance to the bridge, which decides whether
 * the upstream behaviour runs. Rewards are chosen by whether NativeRaidDefinitions owns the raid's
 * type id, so configured raids keep the upstream grant.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.raid.NativeRaidBridge;
import com.dramenix.noeabosses.raid.NativeRaidDefinitions;
import com.dramenix.noeabosses.raid.RaidBrolyEntity;
import com.dragonminez.common.config.RaidDefinition;
import com.dragonminez.server.world.raid.Raid;
import com.dragonminez.server.world.raid.RaidReward;
import com.dragonminez.server.world.raid.RaidType;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Connects the bundled encounters to the upstream Raid lifecycle. */
@Mixin(value = Raid.class, remap = false)
public abstract class NoeaNativeRaidMixin {
    @Shadow private ServerBossEvent bossEvent;

    /**
     * Casts the mixin instance to the Raid it is merged into, so the bridge receives the real Raid
     * object.
     */
    private Raid noea$self() { return (Raid) (Object) this; }

    @Inject(method = "updateBossBar", at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$healthBar(
            final RaidType type, final int aliveMobs, final CallbackInfo callback) {
        // When the bridge updates bossEvent itself and returns true, the upstream bar update is
        // skipped so it cannot overwrite those values.
        if (NativeRaidBridge.updateBossBar(noea$self(), bossEvent)) callback.cancel();
    }

    @Inject(method = "tick", at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$ready(final ServerLevel level, final CallbackInfo callback) {
        // The whole upstream tick is skipped until the bridge reports the raid ready for this
        // level.
        if (!NativeRaidBridge.nativeReady(noea$self(), level)) callback.cancel();
    }

    @Inject(method = "spawnOne", at = @At("RETURN"), require = 1)
    private void noea$bind(final ServerLevel level, final EntityType<?> type,
            final RaidDefinition.Spawn spawn, final RandomSource random,
            final LivingEntity focus, final CallbackInfoReturnable<Mob> callback) {
        // Only RaidBrolyEntity spawns are registered with the bridge; any other mob, or a null
        // return, passes through untouched.
        if (callback.getReturnValue() instanceof RaidBrolyEntity entity)
            NativeRaidBridge.nativeSpawn(noea$self(), entity);
    }

    @Inject(method = "win", at = @At("HEAD"), cancellable = true, require = 1)
    private void noea$validateVictory(final ServerLevel level, final List<ServerPlayer> winners,
            final CallbackInfo callback) {
        // If the bridge rejects the victory, win is cancelled before upstream rewards or cleanup
        // run, and the raid continues.
        if (!NativeRaidBridge.nativeMayWin(noea$self(), level)) callback.cancel();
    }

    @Redirect(method = "win", at = @At(value = "INVOKE",
            target = "Lcom/dragonminez/server/world/raid/RaidReward;grant(Lnet/minecraft/server/level/ServerLevel;Ljava/util/List;Lcom/dragonminez/common/config/RaidDefinition$Rewards;)Ljava/util/List;"),
            require = 1)
    private List<Component> noea$rewards(
            final ServerLevel level, final List<ServerPlayer> winners,
            final RaidDefinition.Rewards rewards) {
        // Owned types get rewards from the bridge, and the winners list and rewards config passed
        // in are ignored. Every other type calls RaidReward.grant with the original arguments.
        return NativeRaidDefinitions.owns(noea$self().getTypeId())
                ? NativeRaidBridge.nativeReward(noea$self(), level)
                : RaidReward.grant(level, winners, rewards);
    }

    /**
     * One hook runs after both fail and cancel return, so the bridge sees every non-victory ending
     * once upstream has finished.
     */
    @Inject(method = {"fail", "cancel"}, at = @At("RETURN"), require = 1)
    private void noea$ended(final ServerLevel level, final CallbackInfo callback) {
        NativeRaidBridge.nativeEnded(noea$self(), level);
    }

    @Inject(method = "save", at = @At("RETURN"), require = 1)
    private void noea$save(final CallbackInfoReturnable<CompoundTag> callback) {
        // Runs after upstream has built the save tag, so bridge data is added into the same
        // CompoundTag.
        NativeRaidBridge.saveNative(noea$self(), callback.getReturnValue());
    }

    @Inject(method = "load", at = @At("RETURN"), require = 1)
    private static void noea$load(
            final CompoundTag tag, final CallbackInfoReturnable<Raid> callback) {
        // Runs after upstream load has built the Raid, so the bridge restores its data onto the
        // returned instance from the same tag.
        NativeRaidBridge.loadNative(callback.getReturnValue(), tag);
    }
}
