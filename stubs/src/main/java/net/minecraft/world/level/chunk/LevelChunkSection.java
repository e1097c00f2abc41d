// Stand-in for Minecraft's 16-block section of a chunk: its block states, how many of them take random ticks, and its 4x4x4 biome cells.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Block;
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

    /** write: the states as the chunk packet carries them: the numbers of the states found here, then each block's index among them when there are several. */
    public void write(FriendlyByteBuf buffer) {
        List<BlockState> palette = new ArrayList<>();
        int[] indexes = new int[4096];
        for (int index = 0; index < indexes.length; index++) {
            BlockState state = m_62982_(index & 15, index >> 8, index >> 4);
            indexes[index] = palette.indexOf(state);
            if (indexes[index] < 0) {
                indexes[index] = palette.size();
                palette.add(state);
            }
        }
        buffer.m_130130_(palette.size());
        for (BlockState state : palette) buffer.m_130130_(Block.f_49791_.getId(state));
        if (palette.size() > 1) for (int index : indexes) buffer.m_130130_(index);
    }

    /** read: the states the chunk packet carries, in place of those held here. */
    public void read(FriendlyByteBuf buffer) {
        BlockState[] palette = new BlockState[buffer.m_130242_()];
        for (int index = 0; index < palette.length; index++) palette[index] = Block.f_49791_.byId(buffer.m_130242_());
        states = null;
        nonEmptyBlockCount = 0;
        tickingBlockCount = 0;
        if (palette.length == 1 && palette[0].m_60795_()) return;
        for (int index = 0; index < 4096; index++) m_62986_(index & 15, index >> 8, index >> 4, palette[palette.length == 1 ? 0 : buffer.m_130242_()]);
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
