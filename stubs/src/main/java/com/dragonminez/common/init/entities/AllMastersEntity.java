// Stand-in for the host mod's master kinds: the masters this add-on extends
package com.dragonminez.common.init.entities;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class AllMastersEntity {
    public static class MasterGohan extends MastersEntity {
        public MasterGohan(EntityType<? extends PathfinderMob> type, Level level) {
            super(type, level);
            setMasterName("gohan");
        }
    }
}
