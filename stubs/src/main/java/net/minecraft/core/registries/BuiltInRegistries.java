// Stand-in for Minecraft's BuiltInRegistries: the registries of blocks and entity types, filled by registration
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    /** BLOCK */
    public static final Registry<Block> f_256975_ = add(new MappedRegistry<>(Registries.f_256747_));
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = add(new MappedRegistry<>(Registries.f_256939_));

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> add(Registry<T> registry) {
        RegistryAccess.add(registry);
        return registry;
    }
}
