// Stand-in for Minecraft's vanilla fluids: empty, water and lava, each with the block it places.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Water and lava keep no level here: their placed block is always the block's default state, where
 * Minecraft sets its level from the fluid state.
 */
public final class Fluids {
    public static final Fluid f_76191_ = new Fluid() {
        @Override
        boolean empty() {
            return true;
        }
    };
    public static final FlowingFluid f_76192_ = new Plain(() -> Blocks.f_49990_, false, () -> Fluids.f_76192_, () -> Fluids.f_76193_);
    public static final FlowingFluid f_76193_ = new Plain(() -> Blocks.f_49990_, true, () -> Fluids.f_76192_, () -> Fluids.f_76193_);
    public static final FlowingFluid f_76194_ = new Plain(() -> Blocks.f_49991_, false, () -> Fluids.f_76194_, () -> Fluids.f_76195_);
    public static final FlowingFluid f_76195_ = new Plain(() -> Blocks.f_49991_, true, () -> Fluids.f_76194_, () -> Fluids.f_76195_);

    private Fluids() {
    }

    private static final class Plain extends FlowingFluid {
        private final Supplier<Block> block;
        private final boolean source;
        private final Supplier<Fluid> flowing;
        private final Supplier<Fluid> still;

        Plain(Supplier<Block> block, boolean source, Supplier<Fluid> flowing, Supplier<Fluid> still) {
            this.block = block;
            this.source = source;
            this.flowing = flowing;
            this.still = still;
        }

        @Override
        public Fluid m_5615_() {
            return flowing.get();
        }

        @Override
        public Fluid m_5613_() {
            return still.get();
        }

        @Override
        public boolean m_7444_(FluidState state) {
            return source;
        }

        @Override
        protected BlockState m_5804_(FluidState state) {
            return block.get().m_49966_();
        }

        @Override
        public boolean m_6212_(Fluid other) {
            return other == still.get() || other == flowing.get();
        }
    }
}
