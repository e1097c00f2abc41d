// Stand-in for the host mod's Namekian villager: a villager of its own kind
package com.dragonminez.common.init.entities.namek;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

public class NamekVillagerEntity extends Villager {
    public NamekVillagerEntity(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }
}
