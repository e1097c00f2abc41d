// Stand-in for Minecraft's crop block: its age, ripe at the maximum; a random tick may grow it one age, through Forge's crop growth event.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraftforge.common.ForgeHooks;

public class CropBlock extends BushBlock {
    public static final IntegerProperty f_52244_ = BlockStateProperties.f_61409_;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_52244_);
    }

    public int m_7419_() {
        return 7;
    }

    public boolean m_52307_(BlockState state) {
        return state.m_61143_(f_52244_) >= m_7419_();
    }

    @Override
    public boolean m_6724_(BlockState state) {
        return !m_52307_(state);
    }

    /** randomTick: one chance in 26 to grow, the game's chance for a crop off farmland (the stand-in has none), which Forge's listeners may deny or force. */
    @Override
    public void m_213898_(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        int age = state.m_61143_(f_52244_);
        if (age < m_7419_() && ForgeHooks.onCropsGrowPre(level, pos, state, random.m_188503_(26) == 0)) {
            level.m_7731_(pos, state.m_61124_(f_52244_, age + 1), 2);
        }
    }
}
