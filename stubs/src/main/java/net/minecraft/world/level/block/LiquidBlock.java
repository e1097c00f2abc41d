// Stand-in for Minecraft's liquid block: the fluid it holds.
package net.minecraft.world.level.block;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

/**
 * No level property, and m_142598_ always gives an empty stack, not Minecraft's filled bucket.
 */
public class LiquidBlock extends Block {
    private final Supplier<? extends FlowingFluid> fluid;

    public LiquidBlock(Supplier<? extends FlowingFluid> fluid, BlockBehaviour.Properties properties) {
        super(properties);
        this.fluid = fluid;
    }

    @Override
    public FluidState m_5888_(BlockState state) {
        return fluid.get().m_5613_().m_76145_();
    }

    public ItemStack m_142598_(LevelAccessor level, BlockPos pos, BlockState state) {
        return ItemStack.f_41583_;
    }
}
