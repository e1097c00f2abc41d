// Stand-in for the host mod's raid teams: a released raid mob no longer carries its raid id
package com.dragonminez.server.world.raid;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public class RaidTeams {
    public static void release(ServerLevel level, Entity entity) {
        entity.getPersistentData().m_128473_("dmz_raid_id");
    }
}
