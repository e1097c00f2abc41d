// Stand-in for Minecraft's mob brain: the holder a mob's behaviours are configured on; none are run.
package net.minecraft.world.entity.ai;

import net.minecraft.world.entity.LivingEntity;

public class Brain<E extends LivingEntity> {
}
