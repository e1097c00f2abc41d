// Stand-in for Minecraft's ender dragon: wing flap values and the ring of past positions its body segments follow.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public class EnderDragon extends Mob implements Enemy {
    public final double[][] f_31092_ = new double[64][3];
    public int f_31093_ = -1;
    public float f_31081_;
    public float f_31082_;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }
}
