// Stand-in for Minecraft's 16-block section of a chunk: its block states, how many of them take random ticks, and its 4x4x4 biome cells.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    /** Made at the first block set, so an empty section holds no array. */
    private BlockState[] states;
    @SuppressWarnings("unchecked")
    private final Holder<Biome>[] biomes = new Holder[64];
    private int nonEmptyBlockCount;
    private int tickingBlockCount;

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }

    public BlockState m_62982_(int x, int y, int z) {
        BlockState state = states == null ? null : states[index(x, y, z)];
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    public BlockState m_62986_(int x, int y, int z, BlockState state) {
        int index = index(x, y, z);
        if (states == null) states = new BlockState[4096];
        BlockState previous = states[index] == null ? Blocks.f_50016_.m_49966_() : states[index];
        if (!previous.m_60795_()) nonEmptyBlockCount--;
        if (!state.m_60795_()) nonEmptyBlockCount++;
        if (previous.m_60823_()) tickingBlockCount--;
        if (state.m_60823_()) tickingBlockCount++;
        states[index] = state;
        return previous;
    }

    public boolean m_188008_() {
        return nonEmptyBlockCount == 0;
    }

    /** isRandomlyTicking: whether a block here takes random ticks. */
    public boolean m_62988_() {
        return tickingBlockCount > 0;
    }

    public void m_280631_(BiomeResolver resolver, Climate.Sampler sampler, int quartX, int quartY, int quartZ) {
        for (int y = 0; y < 4; y++)
            for (int z = 0; z < 4; z++)
                for (int x = 0; x < 4; x++)
                    biomes[y << 4 | z << 2 | x] = resolver.m_203407_(quartX + x, quartY + y, quartZ + z, sampler);
    }
}
