// Stand-in for Minecraft's fluid state: its fluid.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Tag tests compare fluids, not tag sets.
 */
public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) {
        this.fluid = fluid;
    }

    public Fluid m_76152_() {
        return fluid;
    }

    public boolean m_76178_() {
        return fluid.empty();
    }

    public boolean m_76170_() {
        return !fluid.empty() && fluid.m_7444_(this);
    }

    public boolean m_205070_(TagKey<Fluid> tag) {
        if (fluid.empty()) return false;
        if (tag.equals(FluidTags.f_13131_)) return fluid.m_6212_(Fluids.f_76193_);
        if (tag.equals(FluidTags.f_13132_)) return fluid.m_6212_(Fluids.f_76195_);
        return false;
    }

    public net.minecraftforge.fluids.FluidType getFluidType() {
        return fluid.getFluidType();
    }

    /**
     * Unless topped by the same fluid, height is 8/9, not amount-based as in Minecraft.
     */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        if (fluid.empty()) return 0.0F;
        return fluid.m_6212_(level.m_6425_(pos.m_7494_()).m_76152_()) ? 1.0F : 8.0F / 9.0F;
    }

    public BlockState m_76188_() {
        return fluid.m_5804_(this);
    }
}
