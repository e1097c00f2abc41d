/*
 * Bends a master's arms during a fusion cutscene, on top of the pose its own animations set. The
 * cutscene data for the master and the current world time give progress through the cutscene
 * window. That progress is eased into a rise-and-fall weight that scales fixed arm rotations
 * chosen by the cutscene type.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.init.entities.model.MasterGlobalModel;
import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;

@Mixin(value = MasterGlobalModel.class, remap = false)
public abstract class MasterFusionPoseMixin<T extends MastersEntity> {
    @Inject(method = "setCustomAnimations(Lcom/dragonminez/common/init/entities/MastersEntity;JLsoftware/bernie/geckolib/core/animation/AnimationState;)V",
            at = @At("RETURN"), remap = false)
    private void noeabosses$fusionPartnerPose(final @NotNull T animatable, final long instanceId, final @NotNull AnimationState<T> state, final @NotNull CallbackInfo callback) {
        // Without cutscene data or a client world there is nothing to measure, so the pose is
        // untouched.
        final V090Data data = V090ClientState.cutsceneForMaster(animatable.m_20148_());
        final Minecraft minecraft = Minecraft.m_91087_();
        if (data == null || minecraft.f_91073_ == null) return;
        // The span is at least one tick, so an end at or before the start cannot divide by zero.
        final long span = Math.max(1L, data.fusionCutsceneEnd - data.fusionCutsceneStart);
        // Clamped to 0..1: with start 100, end 140 and time 120 progress is 20/40 = 0.5; before
        // the start it stays 0 and after the end 1.
        final float progress = Math.max(0, Math.min(1, (float) (minecraft.f_91073_.m_46467_() - data.fusionCutsceneStart) / span));
        // The weight is 0 at both ends and 1 at the midpoint, so at 0.5 a dance adds -0.48 on X
        // and -0.92 on Z to the right arm.
        final float ease = (float) Math.sin(progress * Math.PI);

        final var self = (MasterGlobalModel<T>) (Object) this;
        // Any other type, including null, adds nothing.
        if ("dance".equals(data.fusionCutsceneType)) {
            add(self, "right_arm", -0.48F * ease, 0F, -0.92F * ease);
            add(self, "left_arm", -0.48F * ease, 0F, 0.92F * ease);
        } else if ("potara".equals(data.fusionCutsceneType)) {
            add(self, "right_arm", -1.05F * ease, 0F, -0.52F * ease);
        } else if ("arm_band".equals(data.fusionCutsceneType)) {
            add(self, "right_arm", -0.72F * ease, 0F, -0.36F * ease);
            add(self, "left_arm", -0.72F * ease, 0F, 0.36F * ease);
        }
    }

    /**
     * Adds to the current rotation rather than setting it, since it runs after the model's
     * animation; a missing bone is skipped.
     */
    private static <T extends MastersEntity> void add(final MasterGlobalModel<T> model, final String name, final float x, final float y, final float z) {
        final CoreGeoBone bone = model.getAnimationProcessor().getBone(name);
        if (bone == null) return;
        bone.setRotX(bone.getRotX() + x);
        bone.setRotY(bone.getRotY() + y);
        bone.setRotZ(bone.getRotZ() + z);
    }
}
