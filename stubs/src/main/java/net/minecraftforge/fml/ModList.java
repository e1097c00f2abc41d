// Stand-in for Forge's list of loaded mods: holds the mods the host added, by id.
package net.minecraftforge.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** The host adds each mod it loads. */
    public void add(ModContainer mod) {
        mods.put(mod.getModId(), mod);
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
