// Stand-in for Minecraft's RegistryAccess: finds a registry by its key (built-in ones and those filled at run time)
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class RegistryAccess {
    private static final Map<ResourceLocation, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    /** Makes a registry reachable through every RegistryAccess (the built-in ones add themselves). */
    public static <T> void add(Registry<T> registry) {
        REGISTRIES.put(registry.m_123023_().m_135782_(), registry);
    }

    /** registryOrThrow: a data-driven registry with nothing loaded yet starts empty */
    @SuppressWarnings("unchecked")
    public <T> Registry<T> m_175515_(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) REGISTRIES.computeIfAbsent(key.m_135782_(),
                ignored -> new MappedRegistry<>((ResourceKey<? extends Registry<T>>) key));
    }

    public <T> Registry<T> registryOrThrow(ResourceKey<? extends Registry<? extends T>> key) {
        return m_175515_(key);
    }
}
