// Stand-in for Minecraft's HolderGetter: looks up registry holders by key
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    /** get */
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);
}
