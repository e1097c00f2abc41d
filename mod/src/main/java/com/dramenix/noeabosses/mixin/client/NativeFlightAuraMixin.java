/*
 * Adapts AuraRenderer's flight aura to the fast-flight states in FastFlightAuraEvents. At the
 * start of drawShaderAura a thread-local records the player whose textured aura gets shifted; the
 * redirect of applyAxisBillboard reads it and the return hook clears it. Other hooks widen
 * isFastFlying, replace flightAxis with the super-dash direction and raise the fade step in
 * prepareShaderAura. The shift is the gap between configured and default NativeAuraPitchCurve
 * points at the player's pitch, so default settings move nothing.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.client.ClientCloseRangeCombatState;
import com.dramenix.noeabosses.client.FastFlightAuraEvents;
import com.dramenix.noeabosses.client.NativeAuraFrameTiming;
import com.dramenix.noeabosses.client.NativeAuraPitchCurve;
import com.dramenix.noeabosses.client.NativeAuraViewPolicy;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AuraRenderer.class, remap = false)
public abstract class NativeFlightAuraMixin {
    /**
     * Holds the player marked for a shifted aura on the current render thread; null leaves the
     * billboard where AuraRenderer put it.
     */
    private static final ThreadLocal<AbstractClientPlayer> NOEABOSSES_ROTATED_AURA = new ThreadLocal<>();

    /**
     * Hooks the start of drawShaderAura only to inspect the player argument, which it always
     * returns unchanged.
     */
    @ModifyVariable(
            method = "drawShaderAura",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0,
            require = 1
    )
    private static Player noeabosses$rememberFlightAura(
            final Player raw
    ) {
        final var minecraft = Minecraft.m_91087_();
        // Cleared first so every draw starts unmarked, even if an earlier draw marked someone.
        NOEABOSSES_ROTATED_AURA.remove();
        if (raw instanceof final AbstractClientPlayer player) {
            final boolean textured = FastFlightAuraEvents.isTexturedAuraActive(player.m_19879_());
            final boolean firstPersonPayloadCapture = player == minecraft.f_91074_
                    && minecraft.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT;
            // Marked only with an active textured aura, not as the local player under the front
            // third-person camera, and either as the local player or as a remote player
            // NativeAuraViewPolicy accepts.
            if (textured && !firstPersonPayloadCapture && (player == minecraft.f_91074_
                    || NativeFlightAuraMixin.noeabosses$rotateRemoteAura(player, minecraft))) {
                NOEABOSSES_ROTATED_AURA.set(player);
            }
        }
        return raw;
    }

    @Inject(method = "drawShaderAura", at = @At("RETURN"), require = 1)
    private static void noeabosses$clearFlightAura(
            final @NotNull CallbackInfo callback
    ) {
        NOEABOSSES_ROTATED_AURA.remove();
    }

    @Inject(
            method = "isFastFlying",
            at = @At("RETURN"),
            cancellable = true,
            require = 1
    )
    private static void noea$additionalVisualFlight(
            final Player raw, final @NotNull CallbackInfoReturnable<Boolean> callback
    ) {
        // The result only changes from false to true; a player without an active textured aura
        // keeps the original answer.
        if (callback.getReturnValue()) return;
        if (!(raw instanceof final AbstractClientPlayer player)) return;
        if (FastFlightAuraEvents.isTexturedAuraActive(player.m_19879_())) callback.setReturnValue(true);
    }

    @Inject(
            method = "flightAxis",
            at = @At("RETURN"),
            cancellable = true,
            require = 1
    )
    private static void noea$relayedDashAxis(
            final Player raw, final float partialTick, final @NotNull CallbackInfoReturnable<Vec3> callback
    ) {
        if (!(raw instanceof final AbstractClientPlayer player)) return;
        // Only forced fast flight replaces the axis; a near-zero dash direction keeps the
        // original, otherwise the normalized direction scaled by -1 is returned.
        if (!FastFlightAuraEvents.isForcedFastFlight(player.m_19879_())) return;
        final Vec3 direction = FastFlightAuraEvents.superDashRenderDirection(player.m_19879_());
        if (direction.m_82556_() > 1.0e-6D) callback.setReturnValue(direction.m_82541_().m_82490_(-1.0D));
    }

    @ModifyConstant(
            method = "prepareShaderAura",
            constant = @Constant(floatValue = 0.005F),
            require = 1
    )
    private static float noeabosses$fastFlightAuraFade(
            final float original,
            final PlayerEffectQueue.@NotNull AuraRenderEntry entry
    ) {
        final int id = entry.player().m_19879_();
        final float increment = NativeAuraFrameTiming.fadeIncrement(original);
        // A zero step from NativeAuraFrameTiming stays zero, so the floor below never forces
        // fading on a skipped frame.
        if (increment == 0.0F) return 0.0F;
        // While a textured, windup or flow aura is active the step is at least 0.2: a timing value
        // of 0.005 becomes 0.2, a larger one is kept.
        return !FastFlightAuraEvents.isTexturedAuraActive(id)
                && !FastFlightAuraEvents.isWindupAuraActive(id)
                && !ClientCloseRangeCombatState.isFlowAuraActive(id) ? increment : Math.max(0.2F, increment);
    }

    @Redirect(
            method = "executeAuraShaderDraw",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/client/render/effects/AuraRenderer;"
                            + "applyAxisBillboard(Lcom/mojang/blaze3d/vertex/PoseStack;"
                            + "Lnet/minecraft/client/Camera;Lnet/minecraft/world/phys/Vec3;"
                            + "Lnet/minecraft/world/phys/Vec3;FD)Z"
            ),
            require = 1
    )
    private static boolean noeabosses$placeNativeAuraInScreenSpace(
            final @NotNull PoseStack poseStack,
            final @NotNull Camera camera,
            final @NotNull Vec3 aimReference,
            final @NotNull Vec3 renderAnchor,
            final float fallbackYaw,
            final double flightBodyLift
    ) {
        // The original billboard always runs with the same arguments and its result is returned as
        // is; the shift follows only when it returned true and a player is marked.
        final boolean original = AuraRenderer.applyAxisBillboard(
                poseStack,
                camera,
                aimReference,
                renderAnchor,
                fallbackYaw,
                flightBodyLift
        );
        final AbstractClientPlayer player = NOEABOSSES_ROTATED_AURA.get();
        if (original && player != null) {
            final float pitch = player.m_5686_(
                    Minecraft.m_91087_().m_91296_()
            );
            // Each keypoint is a default offset plus config: right adjustments subtract from X, up
            // adjustments add to Y, so a right adjustment of 0.2 moves neutral X from 1.0 to 0.8.
            final double neutralX = 1.0D - NoeaClientConfig.NATIVE_AURA_LEVEL_RIGHT_ADJUSTMENT.get();
            final double neutralY = 0.15D + NoeaClientConfig.NATIVE_AURA_LEVEL_UP_ADJUSTMENT.get();
            final double risingX = 0.45D - NoeaClientConfig.NATIVE_AURA_MID_CLIMB_RIGHT_ADJUSTMENT.get();
            final double risingY = 0.15D + NoeaClientConfig.NATIVE_AURA_MID_CLIMB_UP_ADJUSTMENT.get();
            final double verticalUpX = 0.15D - NoeaClientConfig.NATIVE_AURA_CLIMB_RIGHT_ADJUSTMENT.get();
            final double verticalUpY = -0.55D + NoeaClientConfig.NATIVE_AURA_CLIMB_UP_ADJUSTMENT.get();
            final double risingDiveX = 0.7D - NoeaClientConfig.NATIVE_AURA_MID_DIVE_RIGHT_ADJUSTMENT.get();
            final double risingDiveY = 0.05D + NoeaClientConfig.NATIVE_AURA_MID_DIVE_UP_ADJUSTMENT.get();
            final double verticalDownX = 1.25D - NoeaClientConfig.NATIVE_AURA_DIVE_RIGHT_ADJUSTMENT.get();
            final double verticalDownY = -0.55D + NoeaClientConfig.NATIVE_AURA_DIVE_UP_ADJUSTMENT.get();
            final NativeAuraPitchCurve.@NotNull Offset current = NativeAuraPitchCurve.sample(
                    pitch,
                    new NativeAuraPitchCurve.Offset(neutralX, neutralY),
                    new NativeAuraPitchCurve.Offset(risingX, risingY),
                    new NativeAuraPitchCurve.Offset(verticalUpX, verticalUpY),
                    new NativeAuraPitchCurve.Offset(risingDiveX, risingDiveY),
                    new NativeAuraPitchCurve.Offset(verticalDownX, verticalDownY)
            );
            // The unadjusted keypoints sampled at the same pitch give the baseline, so only the
            // difference is applied: right 0.2 and up 0.1 at the neutral point shift X by -0.2 and
            // Y by 0.1.
            final NativeAuraPitchCurve.@NotNull Offset recorded = NativeAuraPitchCurve.sample(
                    pitch,
                    new NativeAuraPitchCurve.Offset(1.0D, 0.15D),
                    new NativeAuraPitchCurve.Offset(0.45D, 0.15D),
                    new NativeAuraPitchCurve.Offset(0.15D, -0.55D),
                    new NativeAuraPitchCurve.Offset(0.7D, 0.05D),
                    new NativeAuraPitchCurve.Offset(1.25D, -0.55D)
            );
            // A shoulder value below -0.05 mirrors the X shift, so the same right adjustment moves
            // the aura the other way.
            final double currentLeftSide = NativeShoulderCameraAccess.noea$currentRight() < -0.05D ? -1.0D : 1.0D;
            poseStack.m_85837_(
                    currentLeftSide * (current.x() - recorded.x()),
                    current.y() - recorded.y(),
                    0.0D
            );
            return original;
        }
        return original;
    }

    /**
     * Decides for a remote player from the trail direction built from the player's id and motion,
     * and the offset from the player to the render camera.
     */
    private static boolean noeabosses$rotateRemoteAura(
            final @NotNull AbstractClientPlayer player,
            final @NotNull Minecraft minecraft
    ) {
        final Vec3 direction = FastFlightAuraEvents.trailDirection(player.m_19879_(), player.m_20184_());
        final Vec3 viewer = minecraft.f_91063_.m_109153_().m_90583_()
                .m_82546_(player.m_146892_());
        return NativeAuraViewPolicy.rotateRemote(
                direction.f_82479_,
                direction.f_82480_,
                direction.f_82481_,
                viewer.f_82479_,
                viewer.f_82480_,
                viewer.f_82481_
        );
    }
}
