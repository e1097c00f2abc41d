// Stand-in for Minecraft's wither: the rotations of its two side heads, now and a tick before.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class WitherBoss extends Monster {
    private final float[] f_31430_ = new float[2];
    private final float[] f_31431_ = new float[2];
    private final float[] f_31432_ = new float[2];
    private final float[] f_31433_ = new float[2];

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }
}
