// Stand-in for the host mod's FlySkillEvent client handler: whether a player flies fast (flying faster than half a block a tick)
package com.dragonminez.client.events;

import net.minecraft.client.player.AbstractClientPlayer;

public class FlySkillEvent {
    private static final double FAST_FLIGHT_SPEED = 0.5D;

    public boolean isFlyingFast(AbstractClientPlayer player) {
        return player.m_150110_().f_35935_ && player.m_20184_().m_82556_() > FAST_FLIGHT_SPEED * FAST_FLIGHT_SPEED;
    }
}
