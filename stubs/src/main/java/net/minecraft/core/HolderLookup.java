// Stand-in for Minecraft's HolderLookup: a holder getter over one registry
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderLookup<T> extends HolderGetter<T> {
    /** A lookup reading straight from a registry. */
    static <T> HolderLookup<T> of(Registry<T> registry) {
        return new HolderLookup<>() {
            @Override
            public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key) {
                return registry.m_203636_(key);
            }
        };
    }
}
