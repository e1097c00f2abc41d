// Stand-in for the host mod's raid triggers: an expired raid omen is where a raid would start
package com.dragonminez.server.world.raid;

import net.minecraftforge.event.entity.living.MobEffectEvent;

public class RaidTriggerEvents {
    public static void onOmenExpired(MobEffectEvent.Expired event) {
    }
}
