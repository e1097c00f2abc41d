/*
 * Reads chunks from region files of the DragonMineZ Otherworld that ship as resources, checking
 * each file against a pinned SHA-256 before use. read maps a chunk to its region file and keeps
 * verified bytes in a two-entry access-ordered cache. It then walks the region header to the
 * chunk's compressed NBT, checks the chunk's position and data version, and decodes each section's
 * palette against the level's block registry. The returned Chunk answers block lookups through
 * Section, which unpacks palette indices from packed longs, and it carries the chunk's block
 * entity tags.
 */
package com.dramenix.noeabosses;

import com.dragonminez.server.world.dimension.OtherworldRegionLoader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** Reads pinned, hash-checked DragonMineZ Otherworld region files bundled as resources. */
public final class NativeOtherworldSource {
    public static final String ID = "dmz22-landmarks-1";
    /**
     * Only these eight region files can be read; any other region name makes read fail.
     */
    private static final Map<String, String> HASHES = Map.ofEntries(
            Map.entry("r.-1.-1.mca", "3b4595a52e5e3fd960a586d08638f3c423a7963e4e969abbca15b65152a87446"),
            Map.entry("r.-1.0.mca", "cfa7b59e6b87b78a153d84dee3772d15aaf722cd6355f7e741090c00651bb353"),
            Map.entry("r.-1.1.mca", "261e582d8640ef77c6dd431556e74f8665444a597b4a41c9ab3f16733bacd6e8"),
            Map.entry("r.-1.2.mca", "84b61c08c78d851dd0b656310b798e02beecf9a3cb58125bd7a781376047c5b1"),
            Map.entry("r.0.-1.mca", "a3b0b8a19e440c6df214f73fa6544cb99b54c29b7c22afcaed39a250644423c2"),
            Map.entry("r.0.0.mca", "98bca4851bbbcf4359876ca60baf1449915c880560724b5084a735af9eb1abef"),
            Map.entry("r.0.1.mca", "9b37ad0006ddc0f1d0ee908bc4927b4e7187d3739e8ba6a1f17d5514af24b789"),
            Map.entry("r.0.2.mca", "d5080fa4345d6555ecc5bb9b79b2e2415a67bc3cb6126bc7cca045ef702326eb"));

    /** Access-ordered cache holding at most two region files. */
    private final LinkedHashMap<String, byte[]> regions = new LinkedHashMap<>(4, .75F, true);

    /** One decoded chunk section: palette plus packed palette indices. */
    public record Section(BlockState[] palette, long[] data, int bits) {
        BlockState state(int index) throws IOException {
            // A one-entry palette is returned without reading data, so that array may be empty.
            if (palette.length == 1) return palette[0];
            // Indices never span two longs: with bits = 5, 12 fit per long, so index 30 is in long
            // 2 at shift 30, masked with 31.
            int perLong = 64 / bits;
            if (index / perLong >= data.length) throw new IOException("Truncated native block-state array");
            int entry = (int) ((data[index / perLong] >>> (index % perLong) * bits) & ((1L << bits) - 1L));
            if (entry >= palette.length) throw new IOException("Invalid native palette index");
            return palette[entry];
        }
    }

    public record Chunk(Map<Integer, Section> sections, Map<BlockPos, CompoundTag> blockEntities) {
        public BlockState state(int x, int y, int z) throws IOException {
            // A section missing from the map reads as air.
            Section section = sections.get(y >> 4);
            // The index is y-major within the section: y 70, z 3, x 5 gives 6<<8 | 3<<4 | 5 =
            // 1589.
            return section == null ? Blocks.f_50016_.m_49966_()
                    : section.state((y & 15) << 8 | (z & 15) << 4 | (x & 15));
        }
    }

    /** Loads and verifies the region, decodes the chunk's sections, and resolves each palette against the level's block registry. */
    public Chunk read(ServerLevel level, ChunkPos pos) throws IOException {
        // Region coordinates use floorDiv by 32: chunk (-1, 40) lies in r.-1.1.mca.
        String name = "r." + Math.floorDiv(pos.f_45578_, 32) + "." + Math.floorDiv(pos.f_45579_, 32) + ".mca";
        byte[] bytes = regions.get(name);
        if (bytes == null) {
            if (!HASHES.containsKey(name)) throw new IOException("No pinned native source for " + name);
            try (InputStream in = OtherworldRegionLoader.class.getResourceAsStream("/data/dragonminez/regions/otherworld/" + name)) {
                if (in == null) throw new IOException("Missing pinned native resource " + name);
                // Reads one byte past 4 MiB, so an oversize file shows up through its length.
                bytes = in.readNBytes(4 * 1024 * 1024 + 1);
            }
            try {
                if (bytes.length > 4 * 1024 * 1024 || !HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(bytes)).equals(HASHES.get(name))) throw new IOException("Changed native landmark resource " + name);
            } catch (NoSuchAlgorithmException impossible) { throw new IOException(impossible); }
            regions.put(name, bytes);
            // The cache is access-ordered, so the first key is the least recently used region and
            // is evicted.
            if (regions.size() > 2) regions.remove(regions.keySet().iterator().next());
        }
        // The header holds 4 bytes per chunk, indexed by local x + z*32: chunk (33, 2) is at byte
        // (1 + 64) * 4 = 260.
        int index = (Math.floorMod(pos.f_45578_, 32) + Math.floorMod(pos.f_45579_, 32) * 32) * 4;
        // The upper three bytes give the start sector of 4096 bytes; 5 more bytes hold the length
        // and compression type.
        int offset = int32(bytes, index) >>> 8;
        if (offset == 0 || (long) offset * 4096L + 5L > bytes.length) throw new IOException("Missing native landmark chunk " + pos);
        int start = offset * 4096, length = int32(bytes, start);
        int sectors = bytes[index + 3] & 255;
        // The length includes the compression byte and must fit both the sectors in the header's
        // low byte and the file; only type 2 (zlib) is accepted.
        if (length < 2 || sectors == 0 || length + 4L > (long) sectors * 4096L
                || start + 4L + length > bytes.length || bytes[start + 4] != 2) throw new IOException("Invalid native landmark chunk envelope " + pos);
        CompoundTag root;
        // The compressed data starts after the compression byte, which is why one byte is taken
        // off the length.
        try (DataInputStream in = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes, start + 5, length - 1)))) {
            root = NbtIo.m_128928_(in);
        }
        // Rejects a chunk whose stored position differs from pos, or whose DataVersion is not
        // 3465.
        if (root.m_128451_("xPos") != pos.f_45578_ || root.m_128451_("zPos") != pos.f_45579_
                || root.m_128451_("DataVersion") != 3465) throw new IOException("Unexpected native chunk identity/version " + pos);

        Map<Integer, Section> sections = new HashMap<>();
        for (Tag tag : root.m_128437_("sections", 10)) {
            CompoundTag section = (CompoundTag) tag, states = section.m_128469_("block_states");
            ListTag palette = states.m_128437_("palette", 10);
            // A section with no palette is skipped and so reads as air.
            if (palette.isEmpty()) continue;
            BlockState[] decoded = new BlockState[palette.size()];
            for (int i = 0; i < decoded.length; i++) {
                CompoundTag entry = palette.m_128728_(i);
                ResourceLocation key = ResourceLocation.m_135820_(entry.m_128461_("Name"));
                if (key == null || !BuiltInRegistries.f_256975_.m_7804_(key)) throw new IOException("Unknown native source block " + entry);
                Block block = BuiltInRegistries.f_256975_.m_7745_(key);
                CompoundTag properties = entry.m_128469_("Properties");
                // Each property name and value is checked against the block before parsing, so an
                // unknown value fails here instead of going to the parser.
                for (String propertyName : properties.m_128431_()) {
                    Property<?> property = block.m_49965_().m_61081_(propertyName);
                    if (property == null || property.m_6215_(properties.m_128461_(propertyName)).isEmpty()) {
                        throw new IOException("Unknown native source property " + propertyName + " in " + entry);
                    }
                }
                // Parse the palette entry against the level's block registry.
                decoded[i] = NbtUtils.m_247651_(level.m_246945_(Registries.f_256747_), entry);
            }
            // At least 4 bits per index; a 17-entry palette needs 32 - numberOfLeadingZeros(16) =
            // 5.
            int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(decoded.length - 1));
            // Two sections with the same Y make the whole chunk fail.
            if (sections.put((int) section.m_128445_("Y"), new Section(decoded, states.m_128467_("data"), bits)) != null) {
                throw new IOException("Duplicate native section at " + pos);
            }
        }
        Map<BlockPos, CompoundTag> entities = new HashMap<>();
        for (Tag tag : root.m_128437_("block_entities", 10)) {
            CompoundTag entity = (CompoundTag) tag;
            // Block entities are keyed by the absolute coordinates stored in their own tags.
            entities.put(new BlockPos(entity.m_128451_("x"), entity.m_128451_("y"), entity.m_128451_("z")), entity.m_6426_());
        }
        return new Chunk(Map.copyOf(sections), Map.copyOf(entities));
    }

    private static int int32(byte[] bytes, int index) {
        // Big-endian 32-bit read; the & 255 masks stop sign extension of each byte.
        return (bytes[index] & 255) << 24 | (bytes[index + 1] & 255) << 16 | (bytes[index + 2] & 255) << 8 | bytes[index + 3] & 255;
    }
}
