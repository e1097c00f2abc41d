// Stand-in for the host mod's stampede mini Janemba: a saga fighter
package com.dragonminez.common.init.entities.sagas;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class MiniJanembaStampedeEntity extends DBSagasEntity {
    public MiniJanembaStampedeEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
