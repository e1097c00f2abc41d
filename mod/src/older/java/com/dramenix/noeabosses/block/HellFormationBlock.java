/*
 * Defines one block type that stands for every piece of a larger formation. Each state pairs a
 * PART index into HellFormationData with a FACING. When the class loads, shapes() turns
 * HellFormationData.bounds into a table of selection boxes, one per part and per quarter turn. The
 * shape lookup then indexes that table with PART and rotation(FACING). Entities and pistons can
 * never break the block, and players cannot while V1Config.HELL_PROTECT_SCENERY is on.
 */
package com.dramenix.noeabosses.block;

import com.dramenix.noeabosses.HellFormationData;
import com.dramenix.noeabosses.V1Config;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class HellFormationBlock extends Block {
    /**
     * Runs from 0 to count()-1, so count() must be at least 1 when the class loads; the same count
     * sizes SHAPES, which keeps every PART value a valid row.
     */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, HellFormationData.count() - 1);
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /**
     * Built once during class initialisation, indexed as [part][rotation 0-3].
     */
    private static final VoxelShape[][] SHAPES = shapes();

    public HellFormationBlock() {
        super(BlockBehaviour.Properties.m_284310_().m_60913_(-1.0F, 3_600_000.0F).m_60918_(SoundType.f_56742_).m_60955_().m_222994_()
                .m_60960_((state, level, pos) -> false).m_60971_((state, level, pos) -> false));
        // NORTH maps to rotation 0, so the default state uses the bounds exactly as
        // HellFormationData gives them.
        m_49959_(f_49792_.m_61090_().m_61124_(PART, 0).m_61124_(FACING, Direction.NORTH));
    }

    private static VoxelShape[][] shapes() {
        VoxelShape[][] shapes = new VoxelShape[HellFormationData.count()][4];
        for (int index = 0; index < shapes.length; index++) {
            // Read as min x, y, z then max x, y, z in block units from 0 to 1; the padding below
            // writes into this array.
            double[] bounds = HellFormationData.bounds(index);
            // Pad axes thinner than 0.04 so the shape stays selectable.
            for (int axis = 0; axis < 3; axis++) {
                if (bounds[axis + 3] - bounds[axis] < 0.04D) {
                    // Example: an axis from 0.50 to 0.51 has centre 0.505 and becomes 0.485 to
                    // 0.525; clamping keeps it inside the cell, so 0.0 to 0.01 only widens to 0.0
                    // to 0.025.
                    double center = (bounds[axis] + bounds[axis + 3]) * 0.5D;
                    bounds[axis] = Math.max(0.0D, center - 0.02D);
                    bounds[axis + 3] = Math.min(1.0D, center + 0.02D);
                }
            }
            // Each step rotates the box a quarter turn around the vertical axis.
            for (int rot = 0; rot < 4; rot++) {
                shapes[index][rot] = Shapes.m_83048_(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
                // New min x is 1 minus old max z, new min z is old min x, and Y is unchanged; for
                // example x 0..0.25, z 0..0.5 becomes x 0.5..1, z 0..0.25. A fresh array keeps
                // every value read from the previous box, and the fifth box computed is never
                // used.
                bounds = new double[] {1.0D - bounds[5], bounds[1], bounds[0], 1.0D - bounds[2], bounds[4], bounds[3]};
            }
        }
        return shapes;
    }

    /**
     * Gives the SHAPES column: NORTH 0, EAST 1, SOUTH 2, WEST 3, matching the quarter turn in
     * shapes(), which moves the north-west corner to the north-east. Any other direction falls
     * back to 0.
     */
    public static int rotation(Direction facing) {
        return switch (facing) {
            case EAST -> 1;
            case SOUTH -> 2;
            case WEST -> 3;
            default -> 0;
        };
    }

    @Override protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) { builder.m_61104_(PART, FACING); }
    @Override public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.m_61143_(PART)][rotation(state.m_61143_(FACING))];
    }
    @Override public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only FACING changes, so rotated structures pick the right box through rotation() without
        // any per-part handling.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }
    /**
     * The mirror is turned into a rotation for the current facing and sent through the rotate
     * override, so the two cannot drift apart.
     */
    @Override public BlockState m_6943_(BlockState state, Mirror mirror) { return m_6843_(state, mirror.m_54846_(state.m_61143_(FACING))); }
    @Override public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest, FluidState fluid) {
        // When protection is on, this returns false before super runs, so the block is not
        // removed; when it is off, the block is removed as usual.
        return !V1Config.value(V1Config.HELL_PROTECT_SCENERY) && super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }
    @Override public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) { return false; }
    @Override public PushReaction getPistonPushReaction(BlockState state) { return PushReaction.BLOCK; }
}
