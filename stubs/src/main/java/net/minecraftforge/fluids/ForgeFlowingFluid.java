// Stand-in for Forge's flowing fluid: a source and a flowing form tied to one fluid type and one liquid block.
package net.minecraftforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;

public abstract class ForgeFlowingFluid extends FlowingFluid {
    private final Supplier<? extends FluidType> fluidType;
    private final Supplier<? extends Fluid> flowing;
    private final Supplier<? extends Fluid> still;
    private final Supplier<? extends LiquidBlock> block;

    protected ForgeFlowingFluid(Properties properties) {
        this.fluidType = properties.fluidType;
        this.still = properties.still;
        this.flowing = properties.flowing;
        this.block = properties.block;
    }

    public FluidType getFluidType() {
        return fluidType.get();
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
    protected BlockState m_5804_(FluidState state) {
        // Unlike Forge, which sets LiquidBlock.LEVEL from the fluid state and gives air when no
        // block is set, this stub returns the block's default state unchanged and defers to the
        // superclass when no block is set.
        return block == null ? super.m_5804_(state) : block.get().m_49966_();
    }

    @Override
    public boolean m_6212_(Fluid other) {
        return other == still.get() || other == flowing.get();
    }

    public static class Source extends ForgeFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }

        @Override
        public boolean m_7444_(FluidState state) {
            return true;
        }
    }

    public static class Flowing extends ForgeFlowingFluid {
        public Flowing(Properties properties) {
            super(properties);
        }

        @Override
        public boolean m_7444_(FluidState state) {
            return false;
        }
    }

    public static class Properties {
        private final Supplier<? extends FluidType> fluidType;
        private final Supplier<? extends Fluid> still;
        private final Supplier<? extends Fluid> flowing;
        private Supplier<? extends LiquidBlock> block;

        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> still,
                Supplier<? extends Fluid> flowing) {
            this.fluidType = fluidType;
            this.still = still;
            this.flowing = flowing;
        }

        public Properties block(Supplier<? extends LiquidBlock> block) {
            this.block = block;
            return this;
        }
    }
}
