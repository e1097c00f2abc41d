// Stand-in for the host mod's quest NPC: a master with a quest NPC id
package com.dragonminez.common.init.entities.questnpc;

import com.dragonminez.common.init.entities.MastersEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

public class QuestNPCEntity extends MastersEntity {
    private String npcId = "";

    public QuestNPCEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public String getNpcId() {
        return this.npcId;
    }

    @Override
    protected String dialogueId() {
        return this.npcId;
    }
}
