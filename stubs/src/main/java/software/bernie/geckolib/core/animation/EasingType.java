// Stand-in for GeckoLib's easing curve: eases the point between two keyframe values
package software.bernie.geckolib.core.animation;

import software.bernie.geckolib.core.keyframe.AnimationPoint;

@FunctionalInterface
public interface EasingType {
    /**
     * Only four curves exist in this stub, while GeckoLib's EasingType also has quadratic, cubic,
     * elastic and bounce curves, among others.
     */
    EasingType LINEAR = value -> value;
    EasingType EASE_IN_SINE = value -> 1.0D - Math.cos(value * Math.PI / 2.0D);
    EasingType EASE_OUT_SINE = value -> Math.sin(value * Math.PI / 2.0D);
    EasingType EASE_IN_OUT_SINE = value -> -(Math.cos(Math.PI * value) - 1.0D) / 2.0D;

    double apply(double value);

    static double lerpWithOverride(AnimationPoint animationPoint, EasingType override) {
        EasingType easing = override;
        if (easing == null) {
            easing = animationPoint.keyFrame() == null || animationPoint.keyFrame().easingType() == null ? LINEAR
                    : animationPoint.keyFrame().easingType();
        }
        if (animationPoint.currentTick() >= animationPoint.transitionLength()) {
            return animationPoint.animationEndValue();
        }
        double progress = animationPoint.transitionLength() <= 0.0D ? 1.0D
                : easing.apply(animationPoint.currentTick() / animationPoint.transitionLength());
        return animationPoint.animationStartValue()
                + (animationPoint.animationEndValue() - animationPoint.animationStartValue()) * progress;
    }
}
