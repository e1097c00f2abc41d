// Stand-in for Forge's registry snapshots: the names and ids of every registry, saved with a world and checked when it loads again.
package net.minecraftforge.registries;

import net.minecraft.nbt.CompoundTag;

public final class GameData {
    private GameData() {
    }

    /** Each registry's names and ids under its key, as Forge saves them in the world's level.dat. */
    public static CompoundTag takeSnapshot() {
        CompoundTag registries = new CompoundTag();
        for (ForgeRegistry<?> registry : ForgeRegistries.all()) {
            registries.m_128365_(registry.getRegistryKey().m_135782_().toString(), registry.snapshot());
        }
        return registries;
    }

    /** For each saved registry, the names it no longer holds are posted as a MissingMappingsEvent. */
    public static void injectSnapshot(CompoundTag registries) {
        for (ForgeRegistry<?> registry : ForgeRegistries.all()) {
            String key = registry.getRegistryKey().m_135782_().toString();
            if (registries.m_128441_(key)) registry.injectSnapshot(registries.m_128469_(key));
        }
    }
}
