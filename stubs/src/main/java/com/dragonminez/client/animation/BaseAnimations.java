// Stand-in for the host mod's player animations: the animations this add-on compares and returns
package com.dragonminez.client.animation;

import software.bernie.geckolib.core.animation.RawAnimation;

public class BaseAnimations {
    public static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    public static final RawAnimation SIT = RawAnimation.begin().thenLoop("sit");
    public static final RawAnimation BLOCK = RawAnimation.begin().thenLoop("block");
    public static final RawAnimation FLY_FAST = RawAnimation.begin().thenLoop("fly_fast");
}
