// Stand-in for Forge's config tracker: the registered configs, loaded by type when the host says so, and reloaded when saved.
package net.minecraftforge.fml.config;

import java.util.ArrayList;
import java.util.List;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.config.ModConfigEvent;

public final class ConfigTracker {
    public static final ConfigTracker INSTANCE = new ConfigTracker();

    private final List<ModConfig> configs = new ArrayList<>();
    private final List<ModConfig> loaded = new ArrayList<>();
    private IEventBus modBus;

    private ConfigTracker() {
    }

    public void trackConfig(ModConfig config) {
        configs.add(config);
    }

    /**
     * Loads every config of a type and posts its loading event on the mod bus: the host calls this for
     * CLIENT and COMMON after constructing the mod, and for SERVER when the server starts.
     */
    public void loadConfigs(ModConfig.Type type, IEventBus modBus) {
        this.modBus = modBus;
        for (ModConfig config : configs) {
            if (config.getType() != type) continue;
            config.getSpec().acceptConfig();
            loaded.add(config);
            modBus.post(new ModConfigEvent.Loading(config));
        }
    }

    /** A saved config file is read again, as Forge's file watcher does: each loaded config of that spec posts its reloading event. */
    public void saved(IConfigSpec<?> spec) {
        for (ModConfig config : List.copyOf(loaded)) {
            if (config.getSpec() == spec) modBus.post(new ModConfigEvent.Reloading(config));
        }
    }
}
