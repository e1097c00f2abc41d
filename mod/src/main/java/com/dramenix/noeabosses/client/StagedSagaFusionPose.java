/*
 * Poses a staged fusion actor's model bones by sampling a baked DragonMineZ movement animation at
 * a tick taken from the actor's persistent data, without going through an animation controller.
 * apply picks a clip by fusion method and side, then sets each animated bone's rotation to its
 * rest rotation plus the sampled keyframe value. sampleAxis finds the keyframe that covers the
 * tick by adding up keyframe lengths and lets GeckoLib's easing interpolate within it.
 * loadedClipCount reports how many of the four known clips the cache currently holds.
 */
package com.dramenix.noeabosses.client;

import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.eliotlash.mclib.math.Constant;
import com.eliotlash.mclib.math.IValue;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.GeckoLibCache;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animation.Animation;
import software.bernie.geckolib.core.animation.EasingType;
import software.bernie.geckolib.core.keyframe.AnimationPoint;
import software.bernie.geckolib.core.keyframe.BoneAnimation;
import software.bernie.geckolib.core.keyframe.Keyframe;
import software.bernie.geckolib.core.keyframe.KeyframeStack;
import software.bernie.geckolib.core.object.Axis;
import software.bernie.geckolib.core.state.BoneSnapshot;
import software.bernie.geckolib.loading.object.BakedAnimations;

public final class StagedSagaFusionPose {
    private static final ResourceLocation MOVEMENT = ResourceLocation.fromNamespaceAndPath(
            "dragonminez", "animations/entity/races/movement.animation.json");

    private static final List<String> CLIP_NAMES = List.of(
            "base.fusion_dance_left", "base.fusion_dance_right",
            "base.fusion_pothala_left", "base.fusion_pothala_right"
    );

    public static void apply(DBSagaModel<?> model, DBSagasEntity actor) {
        if (model == null || actor == null
                || !actor.getPersistentData().m_128471_("NoeaFusionStagedActor")) {
            return;
        }
        // When the movement animation file is not in GeckoLib's baked cache, the model is left
        // untouched.
        BakedAnimations animations = GeckoLibCache.getBakedAnimations().get(MOVEMENT);
        if (animations == null) {
            return;
        }
        String method = actor.getPersistentData().m_128461_("NoeaFusionStagedMethod");
        String side = actor.getPersistentData().m_128471_("NoeaFusionStagedLeft") ? "left" : "right";
        // For example, method potara with NoeaFusionStagedLeft set gives base.fusion_pothala_left,
        // and any other method, including an empty one, falls back to base.fusion_dance_right or
        // base.fusion_dance_left.
        String name = "potara".equals(method)
                ? "base.fusion_pothala_" + side
                : "base.fusion_dance_" + side;
        Animation clip = animations.getAnimation(name);
        if (clip == null) {
            return;
        }
        // Negative stored ticks are clamped to 0, so the clip's first frame is shown.
        double tick = Math.max(0.0d,
                actor.getPersistentData().m_128459_("NoeaFusionStagedClipTick"));
        for (BoneAnimation animation : clip.boneAnimations()) {
            KeyframeStack<Keyframe<IValue>> rotations = animation.rotationKeyFrames();
            // A bone is skipped when its x rotation track is empty, even if y or z have frames, or
            // when the model has no bone of that name.
            if (!rotations.xKeyframes().isEmpty() && model.getAnimationProcessor().getBone(
                    animation.boneName()) instanceof GeoBone bone) {
                apply(bone, rotations, tick);
            }
        }
    }

    static int loadedClipCount() {
        BakedAnimations animations = GeckoLibCache.getBakedAnimations().get(MOVEMENT);
        if (animations == null) {
            return 0;
        }
        // Counts which of the four CLIP_NAMES resolve, so the result is between 0 and 4, or 0 when
        // the file is not loaded.
        return (int) CLIP_NAMES.stream().filter(name -> animations.getAnimation(name) != null).count();
    }

    /**
     * Each rotation is set from the rest snapshot rather than added to the current value, so
     * calling this every frame does not build up rotation.
     */
    private static void apply(GeoBone bone, KeyframeStack<Keyframe<IValue>> rotations, double tick) {
        BoneSnapshot rest = bone.getInitialSnapshot();
        bone.setRotX(rest.getRotX() + (float) sampleAxis(rotations.xKeyframes(), tick, Axis.X));
        bone.setRotY(rest.getRotY() + (float) sampleAxis(rotations.yKeyframes(), tick, Axis.Y));
        bone.setRotZ(rest.getRotZ() + (float) sampleAxis(rotations.zKeyframes(), tick, Axis.Z));
    }

    static double sampleAxis(List<Keyframe<IValue>> frames, double tick, Axis axis) {
        if (frames.isEmpty()) {
            return 0.0d;
        }
        double elapsed = 0.0d;
        // If the tick is at or past the total length, the loop never breaks, so the last frame is
        // used with currentTick left as the full tick.
        Keyframe<IValue> selected = frames.get(frames.size() - 1);
        double currentTick = tick;
        for (Keyframe<IValue> frame : frames) {
            elapsed += frame.length();
            // Strictly greater: with lengths 5 and 10, tick 7 picks the second frame at local tick
            // 2, and tick 5 exactly also picks the second frame, at local tick 0.
            if (elapsed > tick) {
                selected = frame;
                currentTick = tick - (elapsed - frame.length());
                break;
            }
        }
        double start = rotationValue(selected.startValue(), axis);
        double end = rotationValue(selected.endValue(), axis);
        AnimationPoint point = new AnimationPoint(
                selected, currentTick, selected.length(), start, end);
        return EasingType.lerpWithOverride(point, null);
    }

    /**
     * Constant values are returned as they are; any other value is read as degrees and turned into
     * radians, negated on X and Y, so 90 on X becomes about -1.571.
     */
    private static double rotationValue(IValue value, Axis axis) {
        double sampled = value.get();
        if (value instanceof Constant) {
            return sampled;
        }
        double radians = Math.toRadians(sampled);
        return axis == Axis.X || axis == Axis.Y ? -radians : radians;
    }

    private StagedSagaFusionPose() {
    }
}
