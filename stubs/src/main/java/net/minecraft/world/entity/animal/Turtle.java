// Stand-in for Minecraft's turtle: keeps its home position.
package net.minecraft.world.entity.animal;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Turtle extends Animal {
    private BlockPos homePos = BlockPos.f_121853_;

    public Turtle(EntityType<? extends Turtle> type, Level level) {
        super(type, level);
    }

    /**
     * Plain field, not the game's entity data.
     */
    public void m_30219_(BlockPos pos) {
        this.homePos = pos;
    }
}
