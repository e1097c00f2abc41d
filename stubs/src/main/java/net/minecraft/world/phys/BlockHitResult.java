// Stand-in for Minecraft's BlockHitResult: a ray trace that hit (or missed) a block
package net.minecraft.world.phys;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

/**
 * The inside flag passed to the public constructor is dropped, where Minecraft keeps it for
 * isInside.
 */
public class BlockHitResult extends HitResult {
    private final BlockPos blockPos;
    private final Direction direction;
    private final boolean miss;

    public BlockHitResult(Vec3 location, Direction direction, BlockPos blockPos, boolean inside) {
        this(false, location, direction, blockPos);
    }

    private BlockHitResult(boolean miss, Vec3 location, Direction direction, BlockPos blockPos) {
        super(location);
        this.miss = miss;
        this.direction = direction;
        this.blockPos = blockPos;
    }

    /** miss */
    public static BlockHitResult m_82426_(Vec3 location, Direction direction, BlockPos blockPos) {
        return new BlockHitResult(true, location, direction, blockPos);
    }

    /** getDirection: the face that was hit */
    public Direction m_82434_() {
        return direction;
    }

    /** getBlockPos */
    public BlockPos m_82425_() {
        return blockPos;
    }

    @Override
    public Type m_6662_() {
        return miss ? Type.MISS : Type.BLOCK;
    }
}
