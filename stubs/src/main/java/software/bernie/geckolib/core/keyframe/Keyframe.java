// Stand-in for GeckoLib's keyframe: length, start and end values, easing
package software.bernie.geckolib.core.keyframe;

import com.eliotlash.mclib.math.IValue;
import java.util.List;
import software.bernie.geckolib.core.animation.EasingType;

public record Keyframe<T extends IValue>(double length, T startValue, T endValue, EasingType easingType, List<T> easingArgs) {
}
