// Stand-in for Minecraft's Registry: ids mapped to values and back, with holders per key
package net.minecraft.core;

import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
    /** key: the key naming this registry */
    ResourceKey<? extends Registry<T>> m_123023_();

    /** get(ResourceLocation) */
    T m_7745_(ResourceLocation location);

    /** get(ResourceKey) */
    T m_6246_(ResourceKey<T> key);

    /** getKey(T) */
    ResourceLocation m_7981_(T value);

    /** getResourceKey(T) */
    Optional<ResourceKey<T>> m_7854_(T value);

    /** containsKey(ResourceLocation) */
    boolean m_7804_(ResourceLocation location);

    /** keySet */
    Set<ResourceLocation> m_6566_();

    /** getHolder(ResourceKey) */
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    /** getId(T): the value's number in registration order, -1 when absent */
    int m_7447_(T value);

    /** getHolder(int) */
    Optional<Holder.Reference<T>> m_203300_(int id);

    /** getHolderOrThrow(ResourceKey) */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        return m_203636_(key).orElseThrow(() -> new IllegalStateException("Missing key in " + m_123023_() + ": " + key));
    }

    default Holder.Reference<T> getHolderOrThrow(ResourceKey<T> key) {
        return m_246971_(key);
    }

    /** register(Registry, ResourceLocation, T) */
    static <V, T extends V> T m_122965_(Registry<V> registry, ResourceLocation location, T value) {
        ((MappedRegistry<V>) registry).m_255290_(ResourceKey.m_135785_(registry.m_123023_(), location), value);
        return value;
    }
}
