// Stand-in for GeckoLib's AnimationPoint: point between two keyframe values
package software.bernie.geckolib.core.keyframe;

public record AnimationPoint(Keyframe<?> keyFrame, double currentTick, double transitionLength, double animationStartValue,
        double animationEndValue) {
}
