// Stand-in for Minecraft's MappedRegistry: a registry kept in maps, filled by register calls
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    /**
     * The map is keyed by equals and hashCode, whereas Minecraft keys its value map by identity,
     * so equal but distinct values share one holder here.
     */
    private final Map<T, Holder.Reference<T>> byValue = new LinkedHashMap<>();
    private final List<Holder.Reference<T>> byId = new ArrayList<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** register(ResourceKey, T): binds the value to its key (a holder asked for before is bound now) */
    public Holder.Reference<T> m_255290_(ResourceKey<T> entryKey, T value) {
        // Registration is never refused here, whereas Minecraft throws IllegalStateException once
        // its registry is frozen.
        Holder.Reference<T> holder = byLocation.computeIfAbsent(entryKey.m_135782_(),
                ignored -> new Holder.Reference<>(entryKey, null));
        holder.m_247654_(value);
        if (byValue.put(value, holder) == null && !byId.contains(holder)) {
            byId.add(holder);
        }
        return holder;
    }

    @Override
    public ResourceKey<? extends Registry<T>> m_123023_() {
        return key;
    }

    @Override
    public T m_7745_(ResourceLocation location) {
        Holder.Reference<T> holder = byLocation.get(location);
        return holder == null || !holder.m_203633_() ? null : holder.m_203334_();
    }

    @Override
    public T m_6246_(ResourceKey<T> entryKey) {
        return entryKey == null ? null : m_7745_(entryKey.m_135782_());
    }

    @Override
    public ResourceLocation m_7981_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? null : holder.m_205785_().m_135782_();
    }

    @Override
    public Optional<ResourceKey<T>> m_7854_(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::m_205785_);
    }

    @Override
    public boolean m_7804_(ResourceLocation location) {
        Holder.Reference<T> holder = byLocation.get(location);
        return holder != null && holder.m_203633_();
    }

    @Override
    public Set<ResourceLocation> m_6566_() {
        // This hands out the live, changeable key view; Minecraft wraps it as unmodifiable.
        return byLocation.keySet();
    }

    @Override
    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byLocation.get(entryKey.m_135782_()));
    }

    @Override
    public int m_7447_(T value) {
        Holder.Reference<T> holder = byValue.get(value);
        return holder == null ? -1 : byId.indexOf(holder);
    }

    @Override
    public Optional<Holder.Reference<T>> m_203300_(int id) {
        return id >= 0 && id < byId.size() ? Optional.of(byId.get(id)) : Optional.empty();
    }

    @Override
    public Iterator<T> iterator() {
        return byValue.keySet().iterator();
    }
}
