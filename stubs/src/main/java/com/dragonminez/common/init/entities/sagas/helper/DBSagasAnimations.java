// Stand-in for the host mod's saga fighter animations: the animations this add-on returns
package com.dragonminez.common.init.entities.sagas.helper;

import software.bernie.geckolib.core.animation.RawAnimation;

public class DBSagasAnimations {
    public static final RawAnimation ANIM_FLY_FAST = RawAnimation.begin().thenLoop("fly_fast");
    public static final RawAnimation ANIM_ATTACK1 = RawAnimation.begin().thenPlay("attack1");
    public static final RawAnimation ANIM_ATTACK2 = RawAnimation.begin().thenPlay("attack2");
    public static final RawAnimation ANIM_ATTACK3 = RawAnimation.begin().thenPlay("attack3");
}
