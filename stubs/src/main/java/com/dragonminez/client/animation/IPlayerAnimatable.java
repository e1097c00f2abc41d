// Stand-in for the host mod's animatable player: plays and stops ki animations
package com.dragonminez.client.animation;

public interface IPlayerAnimatable {
    void dragonminez$playKiAnimation(String animation, boolean loop);

    void dragonminez$stopKiAnimation();
}
