/*
 * Changes how the shader aura is drawn for players with a fast-flight, windup or flow aura. At the
 * start of renderShaderAura, a HEAD hook decides two things for the entry's player and records
 * them in two thread-local slots: whether the aura is forced and whether it is rotated. The RETURN
 * hook clears both slots. While they are set, hooks inside the aura drawing do four things: they
 * replace the 0.005f constant, report a level camera pitch, cancel the third upright translate,
 * and place the rotated aura in camera space from a pitch curve. When a slot is empty, each hook
 * falls back to the original behaviour.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.NoeaClientConfig;
import com.dramenix.noeabosses.client.ClientCloseRangeCombatState;
import com.dramenix.noeabosses.client.FastFlightAuraEvents;
import com.dramenix.noeabosses.client.NativeAuraPitchCurve;
import com.dramenix.noeabosses.client.NativeAuraViewPolicy;
import com.dragonminez.client.render.camera.OverShoulderCamera;
import com.dragonminez.client.render.effects.AuraRenderer;
import com.dragonminez.client.render.util.PlayerEffectQueue;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = AuraRenderer.class, remap = false)
public abstract class NativeFlightAuraMixin {
    /**
     * Holds the player only between the HEAD and RETURN hooks of renderShaderAura, on the
     * rendering thread. It is null at any other time.
     */
    private static final ThreadLocal<AbstractClientPlayer> NOEABOSSES_FORCED_AURA = new ThreadLocal<>();
    private static final ThreadLocal<AbstractClientPlayer> NOEABOSSES_ROTATED_AURA = new ThreadLocal<>();

    @Inject(method = "renderShaderAura", at = @At("HEAD"), remap = false)
    private static void noeabosses$rememberFlightAura(PlayerEffectQueue.AuraRenderEntry entry, PoseStack poseStack, Minecraft mc, Matrix4f projection, CallbackInfo ci) {
        AbstractClientPlayer player = entry.player();
        boolean textured = FastFlightAuraEvents.isTexturedAuraActive(player.m_19879_());
        boolean localPlayer = player == mc.f_91074_;
        // The front-facing third-person view is excluded for the local player, so the aura is
        // never rotated in that view.
        boolean frontCamera = localPlayer && mc.f_91066_.m_92176_() == CameraType.THIRD_PERSON_FRONT;
        // A local player gets the rotation whenever it is textured and the camera is not
        // front-facing. For a remote player, the view policy decides, and it is only consulted if
        // the aura is textured and the camera is not front-facing.
        boolean native3rdPerson = textured
                && !frontCamera
                && (localPlayer || noeabosses$rotateRemoteAura(player, mc));
        // Windup and flow auras also count as forced, even without the textured flight aura, but
        // they never trigger the rotation.
        boolean forced = textured
                || FastFlightAuraEvents.isWindupAuraActive(player.m_19879_())
                || ClientCloseRangeCombatState.isFlowAuraActive(player.m_19879_());
        // The false branch removes the value, so a slot never keeps a player from an earlier call.
        if (forced) NOEABOSSES_FORCED_AURA.set(player);
        else NOEABOSSES_FORCED_AURA.remove();
        if (native3rdPerson) NOEABOSSES_ROTATED_AURA.set(player);
        else NOEABOSSES_ROTATED_AURA.remove();
    }

    @Inject(method = "renderShaderAura", at = @At("RETURN"), remap = false)
    private static void noeabosses$clearFlightAura(PlayerEffectQueue.AuraRenderEntry entry, PoseStack poseStack, Minecraft mc, Matrix4f projection, CallbackInfo ci) {
        NOEABOSSES_FORCED_AURA.remove();
        NOEABOSSES_ROTATED_AURA.remove();
    }

    /**
     * This matches every 0.005f literal in renderShaderAura. A forced aura gets 0.2 instead, 40
     * times the original, so whatever that constant steps changes much faster.
     */
    @ModifyConstant(method = "renderShaderAura", constant = @Constant(floatValue = 0.005f), remap = false)
    private static float noeabosses$fastFlightAuraFade(float original) {
        return NOEABOSSES_FORCED_AURA.get() != null ? 0.2f : original;
    }

    @Redirect(method = "executeAuraShaderDraw", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/Camera;getXRot()F", remap = true), remap = false)
    private static float noeabosses$keepFlightFlameVisible(Camera camera) {
        // A rotated aura sees a pitch of 0, so the draw treats the camera as level whatever its
        // real angle.
        return NOEABOSSES_ROTATED_AURA.get() != null ? 0.0f : camera.m_90589_();
    }

    /**
     * Ordinal 2 is the third translate in executeAuraShaderDraw. The call is still made with
     * zeros, so the rest of the pose stack sequence is unchanged.
     */
    @Redirect(method = "executeAuraShaderDraw", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;translate(DDD)V", ordinal = 2, remap = true), remap = false)
    private static void noeabosses$removeRotatedUprightOffset(PoseStack poseStack, double x, double y, double z) {
        if (NOEABOSSES_ROTATED_AURA.get() != null) {
            x = 0.0;
            y = 0.0;
            z = 0.0;
        }
        poseStack.m_85837_(x, y, z);
    }

    @Redirect(method = "executeAuraShaderDraw", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/PoseStack;mulPose(Lorg/joml/Quaternionf;)V", ordinal = 0, remap = true), remap = false)
    private static void noeabosses$placeNativeAuraInScreenSpace(PoseStack poseStack, Quaternionf cameraOrientation) {
        AbstractClientPlayer player = NOEABOSSES_ROTATED_AURA.get();
        // The camera orientation is applied before the offsets, so the offsets below are measured
        // in camera space.
        poseStack.m_252781_(cameraOrientation);
        if (player == null) return;

        // The pitch of the aura's own player is read for the current frame, not the camera's
        // pitch.
        float pitch = player.m_5686_(Minecraft.m_91087_().m_91296_());
        // Base offsets for each pitch sample point, shifted by the client config adjustments.
        double levelX = 1.0 - NoeaClientConfig.NATIVE_AURA_LEVEL_RIGHT_ADJUSTMENT.get();
        // Right adjustments are subtracted and up adjustments added. For example, a level right
        // adjustment of 0.2 makes levelX 0.8, and an up adjustment of 0.1 makes levelY 0.25.
        double levelY = 0.15 + NoeaClientConfig.NATIVE_AURA_LEVEL_UP_ADJUSTMENT.get();
        double midClimbX = 0.45 - NoeaClientConfig.NATIVE_AURA_MID_CLIMB_RIGHT_ADJUSTMENT.get();
        double midClimbY = 0.15 + NoeaClientConfig.NATIVE_AURA_MID_CLIMB_UP_ADJUSTMENT.get();
        double climbX = 0.15 - NoeaClientConfig.NATIVE_AURA_CLIMB_RIGHT_ADJUSTMENT.get();
        double climbY = -0.55 + NoeaClientConfig.NATIVE_AURA_CLIMB_UP_ADJUSTMENT.get();
        double midDiveX = 0.7 - NoeaClientConfig.NATIVE_AURA_MID_DIVE_RIGHT_ADJUSTMENT.get();
        double midDiveY = 0.05 + NoeaClientConfig.NATIVE_AURA_MID_DIVE_UP_ADJUSTMENT.get();
        double diveX = 1.25 - NoeaClientConfig.NATIVE_AURA_DIVE_RIGHT_ADJUSTMENT.get();
        double diveY = -0.55 + NoeaClientConfig.NATIVE_AURA_DIVE_UP_ADJUSTMENT.get();
        // The five anchors are passed in a fixed order: level, mid-climb, climb, mid-dive, dive.
        NativeAuraPitchCurve.Offset offset = NativeAuraPitchCurve.sample(pitch,
                new NativeAuraPitchCurve.Offset(levelX, levelY),
                new NativeAuraPitchCurve.Offset(midClimbX, midClimbY),
                new NativeAuraPitchCurve.Offset(climbX, climbY),
                new NativeAuraPitchCurve.Offset(midDiveX, midDiveY),
                new NativeAuraPitchCurve.Offset(diveX, diveY));

        // Scaling X by -1 before the translate also flips the sign of offset.x(). With the
        // over-shoulder camera on the side below -0.05, the aura lands mirrored on the other side.
        if (OverShoulderCamera.isRunning() && OverShoulderCamera.getCurrentSide() < -0.05) {
            poseStack.m_85841_(-1.0f, 1.0f, 1.0f);
        }
        poseStack.m_85837_(offset.x(), offset.y(), 0.0);
        // This fixed -125 degree rotation comes after the offset, so it turns the aura about its
        // offset position.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(-125.0f));
    }

    private static boolean noeabosses$rotateRemoteAura(AbstractClientPlayer player, Minecraft mc) {
        // The trail direction is built from the player's movement vector, and the viewer vector
        // runs from the player to the render camera. The policy gets both as raw components.
        Vec3 direction = FastFlightAuraEvents.trailDirection(player.m_19879_(), player.m_20184_());
        Vec3 viewer = mc.f_91063_.m_109153_().m_90583_().m_82546_(player.m_146892_());
        return NativeAuraViewPolicy.rotateRemote(direction.f_82479_, direction.f_82480_, direction.f_82481_,
                viewer.f_82479_, viewer.f_82480_, viewer.f_82481_);
    }
}
