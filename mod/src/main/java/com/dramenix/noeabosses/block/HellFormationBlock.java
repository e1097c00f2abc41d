/*
 * Defines a scenery block whose states pair a PART id, one per HellFormationData entry, with a
 * FACING direction that rotation reduces to one of four values. Each part's box from
 * HellFormationData is widened where it is too thin, then turned into four precomputed shapes.
 * Those shapes are looked up by the same (part, rotation) pair that noeaStateIndex uses to order
 * states. Entity destruction and piston pushing are always refused, and player breaking is
 * governed by a config switch.
 */
package com.dramenix.noeabosses.block;

import com.dramenix.noeabosses.HellFormationData;
import com.dramenix.noeabosses.V1Config;

import java.util.Map;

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
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Compact scenery block with explicit part/facing block states. */
public final class HellFormationBlock extends Block {
   public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 0, HellFormationData.count() - 1);
   public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
   private static final VoxelShape[][] SHAPES = shapes();
   /**
    * [part][rotation] table of this block's states, filled lazily by noeaStateIndex.
    */
   private BlockState[][] noeaStateIndex;

   /**
    * Requires exactly count*4 entries, each keyed by exactly two properties; e.g. with 3 parts the
    * map must hold 12 states. Two keys landing on the same cell (any direction other than EAST,
    * SOUTH or WEST maps to 0) leave another cell null, which the final loop rejects. Only the
    * first call builds; later arguments are ignored.
    */
   public synchronized BlockState[][] noeaStateIndex(Map<Map<Property<?>, Comparable<?>>, ?> states) {
      if (this.noeaStateIndex == null) {
         BlockState[][] ordered = new BlockState[HellFormationData.count()][4];
         if (states.size() != ordered.length * 4) throw new IllegalStateException("Unexpected Hell state definition");
         for (Map.Entry<Map<Property<?>, Comparable<?>>, ?> entry : states.entrySet()) {
               Map<Property<?>, Comparable<?>> properties = entry.getKey();
               if (properties.size() != 2) throw new IllegalStateException("Unexpected Hell properties");
               ordered[(Integer)properties.get(HellFormationBlock.PART)][rotation((Direction)properties.get(HellFormationBlock.FACING))] = (BlockState)entry.getValue();
            }
         for (BlockState[] row : ordered) {
               for (BlockState state : row) if (state == null) throw new IllegalStateException("Missing Hell state");
            }
         this.noeaStateIndex = ordered;
      }
      return this.noeaStateIndex;
   }

   public HellFormationBlock() {
      super(
         BlockBehaviour.Properties.m_284310_()
            .m_60913_(-1.0F, 3600000.0F)
            .m_60918_(SoundType.f_56742_)
            .m_60955_()
            .m_222994_()
            .m_60960_((state, level, position) -> false)
            .m_60971_((state, level, position) -> false)
      );
      // Default state is part 0 facing NORTH, which is rotation 0.
      this.m_49959_(this.f_49792_.m_61090_().m_61124_(PART, 0).m_61124_(FACING, Direction.NORTH));
   }

   private static VoxelShape[][] shapes() {
      VoxelShape[][] shapes = new VoxelShape[HellFormationData.count()][4];
      for (int part = 0; part < shapes.length; part++) {
         double[] bounds = HellFormationData.bounds(part);
         for (int axis = 0; axis < 3; axis++) {
            double thickness = bounds[axis + 3] - bounds[axis];
            // Boxes thinner than 0.04 on an axis are widened to 0.04 around their centre, clamped
            // to the block; e.g. 0.50 to 0.51 becomes 0.485 to 0.525.
            if (thickness < 0.04) {
               double center = (bounds[axis] + bounds[axis + 3]) * 0.5;
               bounds[axis] = Math.max(0.0, center - 0.02);
               bounds[axis + 3] = Math.min(1.0, center + 0.02);
            }
         }
         for (int facing = 0; facing < 4; facing++) {
            shapes[part][facing] = Shapes.m_83048_(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4], bounds[5]);
            // Turns the box a quarter step, so shapes[part][f] is the base box turned f times;
            // e.g. x 0..0.25, z 0.5..1 becomes x 0..0.5, z 0..0.25, with y unchanged.
            bounds = new double[]{1.0 - bounds[5], bounds[1], bounds[0], 1.0 - bounds[2], bounds[4], bounds[3]};
         }
      }
      return shapes;
   }

   /**
    * Maps EAST, SOUTH and WEST to 1, 2 and 3, and every other direction, NORTH included, to 0;
    * both the shape table and the state index are keyed by this value.
    */
   public static int rotation(Direction direction) {
      return switch (direction) {
         case EAST -> 1;
         case SOUTH -> 2;
         case WEST -> 3;
         default -> 0;
      };
   }

   protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
      builder.m_61104_(new Property[]{PART, FACING});
   }

   public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos position, CollisionContext context) {
      return SHAPES[state.m_61143_(PART)][rotation(state.m_61143_(FACING))];
   }

   public BlockState m_6843_(BlockState state, Rotation rotation) {
      return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
   }

   public BlockState m_6943_(BlockState state, Mirror mirror) {
      // Converts the mirror into a Rotation based on the current facing and reuses the rotation
      // handling.
      return this.m_6843_(state, mirror.m_54846_(state.m_61143_(FACING)));
   }

   @Override
   public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos position, Player player,
         boolean willHarvest, FluidState fluid) {
      // When HELL_PROTECT_SCENERY is on, the && stops before super is called, so the block stays
      // and false is returned.
      return !V1Config.value(V1Config.HELL_PROTECT_SCENERY) && super.onDestroyedByPlayer(state, level, position, player, willHarvest, fluid);
   }

   public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos position, Entity entity) {
      return false;
   }

   public PushReaction getPistonPushReaction(BlockState state) {
      return PushReaction.BLOCK;
   }
}
