// Stand-in for Minecraft's CollisionContext: who a collision shape is asked for
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public interface CollisionContext {

    /** isAbove: whether the asker stands above the shape at the position */
    boolean m_6513_(VoxelShape shape, BlockPos pos, boolean canAscend);
}
