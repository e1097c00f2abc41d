// Stand-in for GeckoLib's baked animation: its name, length, loop type and bone animations
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.keyframe.BoneAnimation;

public record Animation(String name, double length, LoopType loopType, BoneAnimation[] boneAnimations) {
    public interface LoopType {
        LoopType DEFAULT = (animatable, controller, currentAnimation) -> currentAnimation.loopType().shouldPlayAgain(animatable, controller, currentAnimation);
        LoopType PLAY_ONCE = (animatable, controller, currentAnimation) -> false;
        /**
         * Returns false here. In GeckoLib this type pauses the controller and returns true, so it
         * holds the last frame.
         */
        LoopType HOLD_ON_LAST_FRAME = (animatable, controller, currentAnimation) -> false;
        LoopType LOOP = (animatable, controller, currentAnimation) -> true;

        boolean shouldPlayAgain(Object animatable, AnimationController<?> controller, Animation currentAnimation);
    }
}
