// Stand-in for Forge's registry object: a named entry that is filled when its registry event runs.
package net.minecraftforge.registries;

import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<? super T>> registryKey;

    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<? super T>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, IForgeRegistry<T> registry) {
        return new RegistryObject<>(name, registry.getRegistryKey());
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name,
            ResourceKey<? extends Registry<T>> registryKey, String modid) {
        return new RegistryObject<>(name, registryKey);
    }

    /**
     * Looks the entry up in its registry on every call, whereas Forge's RegistryObject keeps a
     * reference that is updated after registration.
     */
    @SuppressWarnings("unchecked")
    private T lookup() {
        return (T) ForgeRegistries.forKey((ResourceKey<Registry<Object>>) (ResourceKey<?>) registryKey).getValue(name);
    }

    /** The registered entry; throws while its registry event has not run yet. */
    @Override
    public T get() {
        T value = lookup();
        if (value == null) throw new NullPointerException("Registry Object not present: " + name);
        return value;
    }

    public ResourceLocation getId() {
        return name;
    }

    public Optional<ResourceKey<T>> getKey() {
        return Optional.of(ResourceKey.m_135785_(castKey(), name));
    }

    public boolean isPresent() {
        return lookup() != null;
    }

    public Optional<T> resolve() {
        return Optional.ofNullable(lookup());
    }

    public T orElseThrow() {
        T value = lookup();
        if (value == null) throw new NoSuchElementException("Registry Object not present: " + name);
        return value;
    }

    @SuppressWarnings("unchecked")
    private ResourceKey<? extends Registry<T>> castKey() {
        return (ResourceKey<? extends Registry<T>>) (ResourceKey<?>) registryKey;
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
