// Stand-in for Minecraft's mirror transforms: the rotation each gives a facing.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    public Rotation m_54846_(Direction direction) {
        boolean alongZ = direction == Direction.NORTH || direction == Direction.SOUTH;
        boolean alongX = direction == Direction.EAST || direction == Direction.WEST;
        if (this == LEFT_RIGHT && alongZ || this == FRONT_BACK && alongX) return Rotation.CLOCKWISE_180;
        return Rotation.NONE;
    }
}
