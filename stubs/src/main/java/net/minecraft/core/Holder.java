// Stand-in for Minecraft's Holder: a registry entry's value together with its key
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    /** value */
    T m_203334_();

    /** Forge's holder access to the value */
    default T get() {
        return m_203334_();
    }

    /** unwrapKey */
    Optional<ResourceKey<T>> m_203543_();

    /** is(ResourceKey) */
    default boolean m_203565_(ResourceKey<T> key) {
        return m_203543_().map(own -> own == key).orElse(false);
    }

    /** is(TagKey): whether the entry belongs to the tag */
    boolean m_203656_(TagKey<T> tag);

    /** Stand-in for Holder.Reference: a registry's entry; the key is known at once, the value once bound */
    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        /** key */
        public ResourceKey<T> m_205785_() {
            return key;
        }

        public ResourceKey<T> key() {
            return key;
        }

        @Override
        public T m_203334_() {
            if (value == null) {
                throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry");
            }
            return value;
        }

        public T value() {
            return m_203334_();
        }

        /** bindValue */
        public void m_247654_(T value) {
            this.value = value;
        }

        /** No data pack is loaded, so no entry carries a tag. */
        @Override
        public boolean m_203656_(TagKey<T> tag) {
            return false;
        }

        /** isBound */
        public boolean m_203633_() {
            return value != null;
        }

        @Override
        public Optional<ResourceKey<T>> m_203543_() {
            return Optional.of(key);
        }

        @Override
        public String toString() {
            return "Reference{" + key + "=" + value + "}";
        }
    }
}
