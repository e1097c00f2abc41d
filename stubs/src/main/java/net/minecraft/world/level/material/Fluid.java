// Stand-in for Minecraft's fluid: its default state, the block it places and how it flows.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Flow, source test and placed block, abstract in Minecraft, here give a zero vector, true and one
 * fixed block state.
 */
public abstract class Fluid {
    private final FluidState defaultState = new FluidState(this);

    public final FluidState m_76145_() {
        return defaultState;
    }

    public void m_6292_(Level level, BlockPos pos, FluidState state) {
    }

    public Vec3 m_7000_(BlockGetter level, BlockPos pos, FluidState state) {
        return Vec3.f_82478_;
    }

    public boolean m_7444_(FluidState state) {
        return true;
    }

    protected BlockState m_5804_(FluidState state) {
        return Blocks.f_50016_.m_49966_();
    }

    public boolean m_6212_(Fluid other) {
        return other == this;
    }

    public net.minecraftforge.fluids.FluidType getFluidType() {
        return null;
    }

    boolean empty() {
        return false;
    }
}
