// Stand-in for the host mod's Namekian villager: a villager of its own kind whose brain is rebuilt with its behaviours when it is loaded
package com.dragonminez.common.init.entities.namek;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

public class NamekVillagerEntity extends Villager {
    public NamekVillagerEntity(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (this.m_9236_() instanceof ServerLevel level) refreshBrain(level);
    }

    /** Stops the old brain and configures a fresh copy with the villager's behaviours. */
    public void refreshBrain(ServerLevel level) {
        Brain<Villager> brain = this.m_6274_();
        brain.m_21933_(level, this);
        this.f_20939_ = brain.m_21973_();
        registerBrainGoals(brain);
    }

    protected void registerBrainGoals(Brain<Villager> brain) {
        brain.addBehaviour("core");
        brain.addBehaviour("idle");
        brain.addBehaviour("rest");
    }
}
