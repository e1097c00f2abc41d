// Stand-in for Forge's registry bootstrap: posts the registry event of every registry, in order, on a bus.
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.IEventBus;

public final class GameData {
    private GameData() {
    }

    /** The host calls this once with the mod bus, after constructing the mod. */
    public static void postRegisterEvents(IEventBus modBus) {
        for (ForgeRegistry<?> registry : ForgeRegistries.all()) {
            modBus.post(new RegisterEvent(registry.getRegistryKey(), registry));
        }
    }
}
