// Stand-in for Minecraft's saved data storage of a level: saved data by name, loaded from and saved to data/<name>.dat in the world folder.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Files carry no data version and get no upgrades, unlike Minecraft.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File dataFolder;

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    private File file(String name) {
        return new File(dataFolder, name + ".dat");
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T found = m_164858_(loader, name);
        if (found != null) return found;
        T created = factory.get();
        m_164855_(name, created);
        return created;
    }

    public <T extends SavedData> T computeIfAbsent(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        return m_164861_(loader, factory, name);
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData cached = cache.get(name);
        // Missing files are not cached, so each lookup rechecks disk; Minecraft caches the miss.
        if (cached == null && !cache.containsKey(name)) {
            CompoundTag saved = read(name);
            if (saved != null) {
                cached = loader.apply(saved.m_128469_("data"));
                cache.put(name, cached);
            }
        }
        return (T) cached;
    }

    public <T extends SavedData> T get(Function<CompoundTag, T> loader, String name) {
        return m_164858_(loader, name);
    }

    public void m_164855_(String name, SavedData data) {
        cache.put(name, data);
    }

    private CompoundTag read(String name) {
        File file = file(name);
        if (dataFolder == null || !file.isFile()) return null;
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException failure) {
            // Read errors throw; Minecraft logs them and returns null.
            throw new UncheckedIOException("Could not read saved data " + file, failure);
        }
    }

    /** Writes every dirty saved data to its file and marks it clean. */
    public void m_78151_() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (data == null || !data.m_77764_() || dataFolder == null) continue;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                dataFolder.mkdirs();
                NbtIo.writeCompressed(root, file(entry.getKey()));
            } catch (IOException failure) {
                // Write errors throw and end the loop; Minecraft logs each.
                throw new UncheckedIOException("Could not save data " + entry.getKey(), failure);
            }
            data.m_77760_(false);
        }
    }
}
