// Stand-in for Forge's registry holder: the registries the mod names, each sharing storage with the game's registry.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;
import net.minecraftforge.fluids.FluidType;

public final class ForgeRegistries {
    /** Every registry by the location of its key, in the order their entries are created. */
    private static final Map<ResourceLocation, ForgeRegistry<?>> BY_KEY = new LinkedHashMap<>();

    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = create(Keys.SOUND_EVENTS);
    public static final IForgeRegistry<FluidType> FLUID_TYPES = create(Keys.FLUID_TYPES);
    public static final IForgeRegistry<Fluid> FLUIDS = create(Keys.FLUIDS);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = create(Keys.MOB_EFFECTS);
    public static final IForgeRegistry<Attribute> ATTRIBUTES = create(Keys.ATTRIBUTES);
    public static final IForgeRegistry<Block> BLOCKS = wrap(Registries.f_256747_, BuiltInRegistries.f_256975_);
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES =
            wrap(Registries.f_256939_, BuiltInRegistries.f_256780_);
    public static final IForgeRegistry<Item> ITEMS = create(Keys.ITEMS);
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES = create(Keys.PARTICLE_TYPES);
    public static final IForgeRegistry<BlockEntityType<?>> BLOCK_ENTITY_TYPES = create(Keys.BLOCK_ENTITY_TYPES);

    private ForgeRegistries() {
    }

    /** The registry of a key: one of the above, or a registry made for a key the game keeps (creative tabs...). */
    @SuppressWarnings("unchecked")
    public static <V> ForgeRegistry<V> forKey(ResourceKey<? extends Registry<V>> key) {
        ForgeRegistry<?> registry = BY_KEY.get(key.m_135782_());
        return registry != null ? (ForgeRegistry<V>) registry : create((ResourceKey<Registry<V>>) key);
    }

    /** All registries, in the order their entries are created: each may use the entries of those before it. */
    public static Iterable<ForgeRegistry<?>> all() {
        return BY_KEY.values();
    }

    /**
     * In Forge, items, sounds, fluids and the other game registries here share storage with the
     * game's built-in ones. This stub instead makes a new registry for each of those keys and adds
     * it to RegistryAccess. Only blocks and entity types wrap the built-in registries.
     */
    private static <V> ForgeRegistry<V> create(ResourceKey<Registry<V>> key) {
        MappedRegistry<V> registry = new MappedRegistry<>(key);
        RegistryAccess.add(registry);
        return wrap(key, registry);
    }

    @SuppressWarnings("unchecked")
    private static <V> ForgeRegistry<V> wrap(ResourceKey<? extends Registry<V>> key, Registry<V> registry) {
        ForgeRegistry<V> forge = new ForgeRegistry<>((ResourceKey<Registry<V>>) key, registry);
        BY_KEY.put(key.m_135782_(), forge);
        return forge;
    }

    public static final class Keys {
        public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = key("sound_event");
        public static final ResourceKey<Registry<FluidType>> FLUID_TYPES = key("forge:fluid_type");
        public static final ResourceKey<Registry<Fluid>> FLUIDS = key("fluid");
        public static final ResourceKey<Registry<Item>> ITEMS = key("item");
        public static final ResourceKey<Registry<BlockEntityType<?>>> BLOCK_ENTITY_TYPES = key("block_entity_type");
        public static final ResourceKey<Registry<ParticleType<?>>> PARTICLE_TYPES = key("particle_type");
        public static final ResourceKey<Registry<MobEffect>> MOB_EFFECTS = key("mob_effect");
        public static final ResourceKey<Registry<Attribute>> ATTRIBUTES = key("attribute");

        private Keys() {
        }

        private static <T> ResourceKey<Registry<T>> key(String name) {
            return ResourceKey.m_135788_(new ResourceLocation(name));
        }
    }
}
