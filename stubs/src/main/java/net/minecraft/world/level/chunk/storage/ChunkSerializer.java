// Stand-in for Minecraft's chunk storage, in the stand-in's own shape: a level's generated chunks (each section's block states as a palette
// and an index per block, block entities, heightmaps, Forge capabilities), its entities (each one's own save data) and its clock, in one file
// of the level's folder, written when the world is saved and read back when it opens again.
package net.minecraft.world.level.chunk.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.registries.ForgeRegistries;

public final class ChunkSerializer {
    private static final String FILE = "chunks.dat";
    /** The vanilla blocks without a registry name in the stand-in, by their field in Blocks. */
    private static final Map<String, Block> UNNAMED_BLOCKS = new HashMap<>();

    static {
        for (Field field : Blocks.class.getFields()) {
            try {
                if (field.get(null) instanceof Block block && BuiltInRegistries.f_256975_.m_7981_(block) == null) UNNAMED_BLOCKS.put(field.getName(), block);
            } catch (IllegalAccessException exception) {
                throw new IllegalStateException(exception);
            }
        }
    }

    private ChunkSerializer() {
    }

    /** Writes the level's clock, chunks and entities (players aside: the player list saves them) into its folder. */
    public static void saveLevel(ServerLevel level, File folder) {
        CompoundTag saved = new CompoundTag();
        saved.m_128356_("Time", level.m_46467_());
        saved.m_128356_("DayTime", level.m_46468_());
        ListTag chunks = new ListTag();
        for (LevelChunk chunk : level.chunks()) chunks.add(write(chunk));
        saved.m_128365_("Chunks", chunks);
        ListTag entities = new ListTag();
        for (Entity entity : level.entityList()) {
            CompoundTag tag = new CompoundTag();
            if (!(entity instanceof Player) && entity.m_20223_(tag)) entities.add(tag);
        }
        saved.m_128365_("Entities", entities);
        try {
            folder.mkdirs();
            NbtIo.writeCompressed(saved, new File(folder, FILE));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /** Reads back what saveLevel wrote, if anything: the clock, then the chunks, then the entities, each added as loaded from disk. */
    public static void loadLevel(ServerLevel level, File folder) {
        File file = new File(folder, FILE);
        if (!file.exists()) return;
        CompoundTag saved;
        try {
            saved = NbtIo.readCompressed(file);
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        level.setGameTime(saved.m_128454_("Time"));
        level.m_8615_(saved.m_128454_("DayTime"));
        for (Tag chunk : saved.m_128437_("Chunks", 10)) level.loadChunk(read(level, (CompoundTag) chunk));
        for (Tag value : saved.m_128437_("Entities", 10)) {
            CompoundTag tag = (CompoundTag) value;
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(tag.m_128461_("id")));
            Entity entity = type == null ? null : type.m_20615_(level);
            if (entity == null) continue;
            entity.m_20258_(tag);
            level.addLoadedEntity(entity);
        }
    }

    public static CompoundTag write(LevelChunk chunk) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("xPos", chunk.m_7697_().f_45578_);
        tag.m_128405_("zPos", chunk.m_7697_().f_45579_);
        ListTag sections = new ListTag();
        LevelChunkSection[] all = chunk.m_7103_();
        for (int index = 0; index < all.length; index++) {
            if (all[index].m_188008_()) continue;
            Map<BlockState, Integer> palette = new HashMap<>();
            ListTag paletteTag = new ListTag();
            int[] blocks = new int[4096];
            for (int i = 0; i < blocks.length; i++) {
                BlockState state = all[index].m_62982_(i & 15, i >> 8, i >> 4 & 15);
                blocks[i] = palette.computeIfAbsent(state, added -> {
                    paletteTag.add(paletteEntry(added));
                    return paletteTag.size() - 1;
                });
            }
            CompoundTag section = new CompoundTag();
            section.m_128405_("Y", index);
            section.m_128365_("Palette", paletteTag);
            section.m_128385_("Blocks", blocks);
            sections.add(section);
        }
        tag.m_128365_("Sections", sections);
        ListTag blockEntities = new ListTag();
        for (BlockEntity blockEntity : chunk.m_62954_().values()) blockEntities.add(blockEntity.m_187480_());
        tag.m_128365_("BlockEntities", blockEntities);
        CompoundTag heightmaps = new CompoundTag();
        for (Map.Entry<Heightmap.Types, Heightmap> heightmap : chunk.m_6890_()) heightmaps.m_128388_(heightmap.getKey().name(), heightmap.getValue().m_64239_());
        tag.m_128365_("Heightmaps", heightmaps);
        tag.m_128365_("ForgeCaps", chunk.writeCapsToNBT());
        return tag;
    }

    /** A block state as NBT keeps it: its block's registry name and properties, or for a vanilla block the stand-in holds without a name, its field in Blocks and the state's place among the block's states. */
    private static CompoundTag paletteEntry(BlockState state) {
        if (BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()) != null) return NbtUtils.m_129202_(state);
        CompoundTag tag = new CompoundTag();
        UNNAMED_BLOCKS.forEach((field, block) -> {
            if (block == state.m_60734_()) tag.m_128359_("Field", field);
        });
        tag.m_128405_("State", state.m_60734_().m_49965_().m_61056_().indexOf(state));
        return tag;
    }

    private static BlockState paletteState(ServerLevel level, CompoundTag tag) {
        Block block = UNNAMED_BLOCKS.get(tag.m_128461_("Field"));
        if (block == null) return NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), tag);
        return block.m_49965_().m_61056_().get(tag.m_128451_("State"));
    }

    /** A chunk of the level with the saved blocks (their block entities made by their blocks, then given their saved data), heightmaps and capabilities. */
    public static LevelChunk read(ServerLevel level, CompoundTag tag) {
        ChunkPos pos = new ChunkPos(tag.m_128451_("xPos"), tag.m_128451_("zPos"));
        LevelChunk chunk = new LevelChunk(level, pos);
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (Tag value : tag.m_128437_("Sections", 10)) {
            CompoundTag section = (CompoundTag) value;
            ListTag paletteTag = section.m_128437_("Palette", 10);
            BlockState[] palette = new BlockState[paletteTag.size()];
            for (int i = 0; i < palette.length; i++) palette[i] = paletteState(level, paletteTag.m_128728_(i));
            int bottom = chunk.m_151568_(section.m_128451_("Y")) << 4;
            int[] blocks = section.m_128465_("Blocks");
            for (int i = 0; i < blocks.length; i++) {
                if (palette[blocks[i]].m_60795_()) continue;
                chunk.m_6978_(at.m_122178_(pos.m_45604_() + (i & 15), bottom + (i >> 8), pos.m_45605_() + (i >> 4 & 15)), palette[blocks[i]], false);
            }
        }
        for (Tag value : tag.m_128437_("BlockEntities", 10)) {
            CompoundTag saved = (CompoundTag) value;
            BlockEntity blockEntity = chunk.m_7702_(new BlockPos(saved.m_128451_("x"), saved.m_128451_("y"), saved.m_128451_("z")));
            if (blockEntity != null) blockEntity.m_142466_(saved);
        }
        CompoundTag heightmaps = tag.m_128469_("Heightmaps");
        for (Heightmap.Types type : Heightmap.Types.values()) {
            if (heightmaps.m_128441_(type.name())) chunk.m_6005_(type).m_158364_(chunk, type, heightmaps.m_128467_(type.name()));
        }
        chunk.readCapsFromNBT(tag.m_128469_("ForgeCaps"));
        chunk.m_8092_(false);
        return chunk;
    }
}
