// Stand-in for Minecraft's block behaviour base: the block properties and the state methods that ask the block.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableMap;

import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties f_60439_;
    protected final boolean f_60443_;

    protected BlockBehaviour(Properties properties) {
        this.f_60439_ = properties;
        this.f_60443_ = properties.hasCollision;
    }

    public Properties properties() {
        return f_60439_;
    }

    /** getFriction: how much of an entity's motion the block keeps under it each tick on the ground, before the air's 0.91. */
    public float m_49958_() {
        return f_60439_.friction;
    }

    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return Shapes.m_83144_();
    }

    public VoxelShape m_5939_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return f_60443_ ? m_5940_(state, level, pos, context) : Shapes.m_83040_();
    }

    public BlockState m_6843_(BlockState state, Rotation rotation) {
        return state;
    }

    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state;
    }

    public RenderShape m_7514_(BlockState state) {
        return RenderShape.MODEL;
    }

    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    public FluidState m_5888_(BlockState state) {
        return Fluids.f_76191_.m_76145_();
    }

    public PushReaction m_5537_(BlockState state) {
        return f_60439_.pushReaction;
    }

    /** isRandomlyTicking: whether the level's random ticks reach this state. */
    public boolean m_6724_(BlockState state) {
        return f_60439_.randomTicks;
    }

    /** randomTick: what a random tick does to this state; nothing unless the block says. */
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
    }

    public static class Properties {
        boolean hasCollision = true;
        boolean canOcclude = true;
        boolean air;
        boolean replaceable;
        boolean liquid;
        boolean requiresCorrectToolForDrops;
        boolean randomTicks;
        boolean noLootTable;
        float destroyTime;
        float explosionResistance;
        float friction = 0.6F;
        SoundType soundType = SoundType.f_56742_;
        MapColor mapColor = MapColor.f_283808_;
        PushReaction pushReaction = PushReaction.NORMAL;
        ToIntFunction<BlockState> lightEmission = state -> 0;
        /**
         * These three default to whether the block has any collision at all, so a slab or a fence
         * counts here; in Minecraft they need a full-block collision shape, and suffocation and
         * view blocking also need the state to block motion.
         */
        StatePredicate isRedstoneConductor = (state, level, pos) -> state.hasCollision();
        StatePredicate isSuffocating = (state, level, pos) -> state.hasCollision();
        StatePredicate isViewBlocking = (state, level, pos) -> state.hasCollision();

        public float explosionResistance() {
            return explosionResistance;
        }

        public static Properties m_284310_() {
            return new Properties();
        }

        public static Properties m_60926_(BlockBehaviour block) {
            Properties source = block.f_60439_;
            Properties copy = new Properties();
            copy.hasCollision = source.hasCollision;
            copy.canOcclude = source.canOcclude;
            copy.air = source.air;
            copy.replaceable = source.replaceable;
            copy.liquid = source.liquid;
            copy.requiresCorrectToolForDrops = source.requiresCorrectToolForDrops;
            copy.randomTicks = source.randomTicks;
            copy.noLootTable = source.noLootTable;
            copy.destroyTime = source.destroyTime;
            copy.explosionResistance = source.explosionResistance;
            copy.friction = source.friction;
            copy.soundType = source.soundType;
            copy.mapColor = source.mapColor;
            copy.pushReaction = source.pushReaction;
            copy.lightEmission = source.lightEmission;
            copy.isRedstoneConductor = source.isRedstoneConductor;
            copy.isSuffocating = source.isSuffocating;
            copy.isViewBlocking = source.isViewBlocking;
            return copy;
        }

        public Properties m_60977_() {
            randomTicks = true;
            return this;
        }

        public Properties m_60910_() {
            hasCollision = false;
            canOcclude = false;
            return this;
        }

        public Properties m_60955_() {
            canOcclude = false;
            return this;
        }

        public Properties m_60978_(float strength) {
            return m_60913_(strength, strength);
        }

        public Properties m_60913_(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = Math.max(0.0F, explosionResistance);
            return this;
        }

        public Properties m_60918_(SoundType soundType) {
            this.soundType = soundType;
            return this;
        }

        public Properties m_284180_(MapColor mapColor) {
            this.mapColor = mapColor;
            return this;
        }

        public Properties m_60953_(ToIntFunction<BlockState> lightEmission) {
            this.lightEmission = lightEmission;
            return this;
        }

        public Properties m_222994_() {
            noLootTable = true;
            return this;
        }

        public Properties m_60999_() {
            requiresCorrectToolForDrops = true;
            return this;
        }

        public Properties m_278166_(PushReaction pushReaction) {
            this.pushReaction = pushReaction;
            return this;
        }

        public Properties m_60960_(StatePredicate predicate) {
            isSuffocating = predicate;
            return this;
        }

        public Properties m_60971_(StatePredicate predicate) {
            isViewBlocking = predicate;
            return this;
        }

        public Properties m_280658_() {
            air = true;
            return this;
        }

        public Properties m_280170_() {
            replaceable = true;
            return this;
        }

        public Properties m_278788_() {
            liquid = true;
            return this;
        }
    }

    @FunctionalInterface
    public interface StatePredicate {
        boolean m_61035_(BlockState state, BlockGetter level, BlockPos pos);
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, ImmutableMap<Property<?>, Comparable<?>> values) {
            super(owner, values);
        }

        protected abstract BlockState m_7160_();

        public Block m_60734_() {
            return f_61112_;
        }

        public boolean m_60713_(Block block) {
            return f_61112_ == block;
        }

        public boolean m_204336_(TagKey<Block> tag) {
            return f_61112_.isIn(tag);
        }

        public boolean m_60795_() {
            return f_61112_.properties().air;
        }

        public boolean m_60823_() {
            return f_61112_.m_6724_(m_7160_());
        }

        public void m_222972_(ServerLevel level, BlockPos pos, RandomSource random) {
            f_61112_.m_213898_(m_7160_(), level, pos, random);
        }

        public boolean m_247087_() {
            return f_61112_.properties().replaceable;
        }

        boolean hasCollision() {
            return f_61112_.f_60443_;
        }

        public boolean m_280555_() {
            return hasCollision() && !m_60795_();
        }

        public FluidState m_60819_() {
            return f_61112_.m_5888_(m_7160_());
        }

        public boolean m_155947_() {
            return f_61112_ instanceof EntityBlock;
        }

        public float m_60800_(BlockGetter level, BlockPos pos) {
            return f_61112_.properties().destroyTime;
        }

        public VoxelShape m_60812_(BlockGetter level, BlockPos pos) {
            // The block is asked with a null collision context here, where Minecraft passes its
            // empty context.
            return f_61112_.m_5939_(m_7160_(), level, pos, null);
        }

        /** getCollisionShape for the one who asks: the block's shape in that context. */
        public VoxelShape m_60742_(BlockGetter level, BlockPos pos, CollisionContext context) {
            return f_61112_.m_5939_(m_7160_(), level, pos, context);
        }

        public boolean m_60804_(BlockGetter level, BlockPos pos) {
            // This is true as soon as any single box spans the whole unit cube, even if the shape
            // also reaches past it; Minecraft asks that the collision shape be exactly the full
            // block.
            for (AABB box : m_60812_(level, pos).m_83299_()) {
                if (box.f_82288_ <= 0.0D && box.f_82291_ >= 1.0D && box.f_82289_ <= 0.0D && box.f_82292_ >= 1.0D
                        && box.f_82290_ <= 0.0D && box.f_82293_ >= 1.0D) return true;
            }
            return false;
        }

        public boolean m_60783_(BlockGetter level, BlockPos pos, Direction face) {
            VoxelShape shape = m_60812_(level, pos);
            // Only one box that alone covers the whole face makes it sturdy here; Minecraft judges
            // the face on the shape as a whole, so several boxes that together cover it also
            // count.
            for (AABB box : shape.m_83299_()) {
                boolean coversX = box.f_82288_ <= 0.0D && box.f_82291_ >= 1.0D;
                boolean coversY = box.f_82289_ <= 0.0D && box.f_82292_ >= 1.0D;
                boolean coversZ = box.f_82290_ <= 0.0D && box.f_82293_ >= 1.0D;
                boolean sturdy = switch (face) {
                    case UP -> coversX && coversZ && box.f_82292_ >= 1.0D;
                    case DOWN -> coversX && coversZ && box.f_82289_ <= 0.0D;
                    case NORTH -> coversX && coversY && box.f_82290_ <= 0.0D;
                    case SOUTH -> coversX && coversY && box.f_82293_ >= 1.0D;
                    case WEST -> coversY && coversZ && box.f_82288_ <= 0.0D;
                    case EAST -> coversY && coversZ && box.f_82291_ >= 1.0D;
                };
                if (sturdy) return true;
            }
            return false;
        }
    }
}
