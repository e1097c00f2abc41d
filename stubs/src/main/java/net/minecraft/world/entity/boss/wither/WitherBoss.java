// Stand-in for Minecraft's wither: the rotations of its two side heads.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    private final float[] xRotHeads = new float[2];
    private final float[] yRotHeads = new float[2];

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }
}
