// Stand-in for the host mod's world boss: a saga fighter bound to a world boss key
package com.dragonminez.common.init.entities.worldboss;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WorldBossEntity extends DBSagasEntity {
    private String bossKey = "";

    public WorldBossEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
