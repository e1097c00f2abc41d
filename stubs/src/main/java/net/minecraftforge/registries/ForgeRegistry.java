// Stand-in for Forge's registry: a view over the game's registry of the same key, so both see the same entries, with the aliases of remapped saved names.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.common.MinecraftForge;

public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;
    private final Registry<V> registry;
    /** Saved names no longer registered, each standing for the entry a MissingMappingsEvent listener remapped it to. */
    private final Map<ResourceLocation, ResourceLocation> aliases = new HashMap<>();

    public ForgeRegistry(ResourceKey<Registry<V>> key, Registry<V> registry) {
        this.key = key;
        this.registry = registry;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public void register(ResourceLocation name, V value) {
        if (registry.m_7804_(name)) throw new IllegalStateException("Duplicate registration " + name + " in " + key);
        Registry.m_122965_(registry, name, value);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return registry.m_7804_(name);
    }

    @Override
    public V getValue(ResourceLocation name) {
        return registry.m_7745_(aliases.getOrDefault(name, name));
    }

    @Override
    public ResourceLocation getKey(V value) {
        return registry.m_7981_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return registry.m_6566_();
    }

    @Override
    public Collection<V> getValues() {
        Collection<V> values = new ArrayList<>();
        registry.forEach(values::add);
        return values;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    /** Each registered name with its numeric id, as a world saves them. */
    CompoundTag snapshot() {
        ListTag ids = new ListTag();
        for (V value : getValues()) {
            CompoundTag entry = new CompoundTag();
            entry.m_128359_("K", getKey(value).toString());
            entry.m_128405_("V", registry.m_7447_(value));
            ids.add(entry);
        }
        CompoundTag snapshot = new CompoundTag();
        snapshot.m_128365_("ids", ids);
        return snapshot;
    }

    /**
     * Posts the saved names that are no longer registered in one MissingMappingsEvent. A remapped name
     * then stands for its target; the others are reported on stderr.
     */
    @SuppressWarnings("unchecked")
    void injectSnapshot(CompoundTag snapshot) {
        List<MissingMappingsEvent.Mapping<?>> missing = new ArrayList<>();
        ListTag ids = snapshot.m_128437_("ids", 10);
        for (int i = 0; i < ids.size(); i++) {
            ResourceLocation name = new ResourceLocation(ids.m_128728_(i).m_128461_("K"));
            if (!containsKey(name)) missing.add(new MissingMappingsEvent.Mapping<V>(name, ids.m_128728_(i).m_128451_("V")));
        }
        if (missing.isEmpty()) return;
        MinecraftForge.EVENT_BUS.post(new MissingMappingsEvent(key, missing));
        for (MissingMappingsEvent.Mapping<?> mapping : missing) {
            if (mapping.getAction() == MissingMappingsEvent.Action.REMAP) aliases.put(mapping.getKey(), getKey((V) mapping.getTarget()));
            else if (mapping.getAction() != MissingMappingsEvent.Action.IGNORE) System.err.println("Missing registry entry " + mapping.getKey() + " in " + key.m_135782_() + (mapping.getAction() == MissingMappingsEvent.Action.FAIL ? ": failed" : ""));
        }
    }
}
