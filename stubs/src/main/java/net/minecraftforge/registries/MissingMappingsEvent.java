// Stand-in for Forge's missing mappings event: saved registry names that no longer exist, each remapped, ignored or failed.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

public class MissingMappingsEvent extends Event {
    private final ResourceKey<? extends Registry<?>> key;
    private final List<Mapping<?>> mappings;

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> key, Collection<Mapping<?>> missed) {
        this.key = key;
        this.mappings = new ArrayList<>(missed);
    }

    /** The missing names of one registry under one namespace. */
    @SuppressWarnings("unchecked")
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        List<Mapping<T>> found = new ArrayList<>();
        if (!key.m_135782_().equals(registryKey.m_135782_())) return found;
        for (Mapping<?> mapping : mappings) {
            if (mapping.getKey().m_135827_().equals(namespace)) found.add((Mapping<T>) mapping);
        }
        return found;
    }

    public static class Mapping<T> {
        private final ResourceLocation key;
        private final int id;
        private Action action = Action.DEFAULT;
        private T target;

        public Mapping(ResourceLocation key, int id) {
            this.key = key;
            this.id = id;
        }

        public ResourceLocation getKey() {
            return key;
        }

        /** The numeric id the name had in the save. */
        public int getId() {
            return id;
        }

        public void ignore() {
            action = Action.IGNORE;
        }

        public void fail() {
            action = Action.FAIL;
        }

        public void remap(T target) {
            this.target = target;
            action = Action.REMAP;
        }

        public Action getAction() {
            return action;
        }

        public T getTarget() {
            return target;
        }
    }

    /**
     * Forge's Action enum also has a WARN value, which this stub leaves out, so a mapping here can
     * only be left at DEFAULT, ignored, failed or remapped.
     */
    public enum Action {
        DEFAULT,
        IGNORE,
        FAIL,
        REMAP
    }
}
