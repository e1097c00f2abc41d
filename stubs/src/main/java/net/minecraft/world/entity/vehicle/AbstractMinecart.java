// Stand-in for Minecraft's minecart: the base of minecarts, nothing of its own kept.
package net.minecraft.world.entity.vehicle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractMinecart extends Entity {
    protected AbstractMinecart(EntityType<? extends AbstractMinecart> type, Level level) {
        super(type, level);
    }
}
