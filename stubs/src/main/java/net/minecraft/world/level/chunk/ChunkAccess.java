// Stand-in for Minecraft's chunk: its position, its sections of blocks, heightmaps kept up to date, block entities and structure starts.
package net.minecraft.world.level.chunk;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos f_187604_;
    protected final LevelHeightAccessor f_187611_;
    protected final LevelChunkSection[] f_187612_;
    protected final Map<Heightmap.Types, Heightmap> f_187608_ = new EnumMap<>(Heightmap.Types.class);
    protected final Map<BlockPos, BlockEntity> f_187610_ = new HashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private boolean unsaved;
    private boolean lightCorrect;

    protected ChunkAccess(ChunkPos pos, LevelHeightAccessor heightAccessor) {
        this.f_187604_ = pos;
        this.f_187611_ = heightAccessor;
        this.f_187612_ = new LevelChunkSection[heightAccessor.m_151559_()];
        for (int i = 0; i < f_187612_.length; i++) f_187612_[i] = new LevelChunkSection();
    }

    public ChunkPos m_7697_() {
        return f_187604_;
    }

    @Override
    public int m_141928_() {
        return f_187611_.m_141928_();
    }

    @Override
    public int m_141937_() {
        return f_187611_.m_141937_();
    }

    public LevelChunkSection[] m_7103_() {
        return f_187612_;
    }

    public LevelChunkSection m_183278_(int index) {
        return f_187612_[index];
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        int index = m_151564_(pos.m_123342_());
        if (index < 0 || index >= f_187612_.length) return Blocks.f_50016_.m_49966_();
        return f_187612_[index].m_62982_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    /** Sets the state at the position; returns the previous state, or null when nothing changed. */
    public BlockState m_6978_(BlockPos pos, BlockState state, boolean isMoving) {
        int index = m_151564_(pos.m_123342_());
        if (index < 0 || index >= f_187612_.length) return null;
        BlockState previous = f_187612_[index].m_62986_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), state);
        if (previous == state) return null;
        // Minecraft's loaded chunk also calls onRemove and onPlace and updates light on a change;
        // this stub does neither.
        for (Heightmap heightmap : f_187608_.values()) heightmap.m_64249_(pos.m_123341_() & 15, pos.m_123342_(), pos.m_123343_() & 15, state);
        unsaved = true;
        return previous;
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        return f_187610_.get(pos);
    }

    public void m_142169_(BlockEntity blockEntity) {
        f_187610_.put(blockEntity.m_58899_(), blockEntity);
        unsaved = true;
    }

    public void m_8114_(BlockPos pos) {
        BlockEntity removed = f_187610_.remove(pos);
        if (removed != null) removed.m_7651_();
        unsaved = true;
    }

    public Set<BlockPos> m_5928_() {
        // The live key set, without pending block entities; Minecraft returns a fresh set that
        // adds the pending positions.
        return f_187610_.keySet();
    }

    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean m_6332_() {
        return lightCorrect;
    }

    public void m_8094_(boolean lightCorrect) {
        this.lightCorrect = lightCorrect;
    }

    public Heightmap m_6005_(Heightmap.Types type) {
        return f_187608_.computeIfAbsent(type, key -> new Heightmap(this, key));
    }

    /** getHeightmaps: the heightmaps made so far. */
    public Collection<Map.Entry<Heightmap.Types, Heightmap>> m_6890_() {
        // The live entry set; Minecraft wraps it unmodifiable.
        return f_187608_.entrySet();
    }

    public int m_5885_(Heightmap.Types type, int x, int z) {
        Heightmap heightmap = f_187608_.get(type);
        if (heightmap == null) {
            heightmap = m_6005_(type);
            Heightmap.m_64256_(this, Set.of(type));
        }
        return heightmap.m_13332_(x & 15, z & 15) - 1;
    }

    public Map<Structure, StructureStart> m_6633_() {
        // The live map, open to change; Minecraft returns an unmodifiable view.
        return structureStarts;
    }

    public void m_183442_(BiomeResolver resolver, Climate.Sampler sampler) {
        int quartX = f_187604_.f_45578_ << 2;
        int quartZ = f_187604_.f_45579_ << 2;
        for (int i = 0; i < f_187612_.length; i++) {
            f_187612_[i].m_280631_(resolver, sampler, quartX, m_151568_(i) << 2, quartZ);
        }
    }
}
