/*
 * Brackets both shader aura paths of AuraRenderer with NativeAuraFrameTiming: begin with the
 * aura's player at the start, end at the return. While a path runs, its 2L constants and the
 * first-person 0.005F constant are replaced by values NativeAuraFrameTiming derives from them.
 * Those values can therefore depend on the player given to begin. The begin hooks sit at HEAD,
 * before any replaced constant is read, which keeps the order begin, lookups, end.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.client.NativeAuraFrameTiming;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.NotNull;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AuraRenderer.class, remap = false)
public abstract class NativeAuraFrameTimingMixin {
    @Inject(
            method = "prepareShaderAura",
            at = @At("HEAD"),
            require = 1
    )
    private static void noea$thirdPersonFrame(
            final PlayerEffectQueue.@NotNull AuraRenderEntry entry,
            final @NotNull CallbackInfoReturnable<?> callback
    ) {
        NativeAuraFrameTiming.begin(entry.player());
    }

    @Inject(
            method = "renderShaderFirstPersonAura",
            at = @At("HEAD"),
            require = 1
    )
    private static void noea$firstPersonFrame(
            final Player player,
            final float partialTick,
            final @NotNull PoseStack poseStack,
            final @NotNull Minecraft minecraft,
            final @NotNull Matrix4f projectionMatrix,
            final @NotNull CallbackInfo callback
    ) {
        NativeAuraFrameTiming.begin(player);
    }

    /**
     * require = 2 makes loading fail unless at least two 2L constants are found across both
     * methods; each becomes gapThreshold of the original value.
     */
    @ModifyConstant(
            method = {"prepareShaderAura", "renderShaderFirstPersonAura"},
            constant = @Constant(longValue = 2L),
            require = 2
    )
    private static long noea$continuousFrameGap(
            final long nativeTicks
    ) {
        return NativeAuraFrameTiming.gapThreshold(nativeTicks);
    }

    /**
     * Only the first-person path is targeted here; the 0.005F in prepareShaderAura is replaced by
     * NativeFlightAuraMixin, which also passes it through fadeIncrement.
     */
    @ModifyConstant(
            method = "renderShaderFirstPersonAura",
            constant = @Constant(floatValue = 0.005F),
            require = 1
    )
    private static float noea$firstPersonFade(
            final float nativeIncrement
    ) {
        return NativeAuraFrameTiming.fadeIncrement(nativeIncrement);
    }

    /**
     * end pairs with the begin call at this method's HEAD and runs on a normal return.
     */
    @Inject(
            method = "prepareShaderAura",
            at = @At("RETURN"),
            require = 1
    )
    private static void noea$endThirdPerson(
            final @NotNull CallbackInfoReturnable<?> callback
    ) {
        NativeAuraFrameTiming.end();
    }

    @Inject(
            method = "renderShaderFirstPersonAura",
            at = @At("RETURN"),
            require = 1
    )
    private static void noea$endFirstPerson(
            final @NotNull CallbackInfo callback
    ) {
        NativeAuraFrameTiming.end();
    }
}
