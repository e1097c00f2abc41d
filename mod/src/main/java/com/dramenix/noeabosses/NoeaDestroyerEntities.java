/*
 * Declares a deferred entity-type register for the noeabosses namespace and queues one
 * monster-category entity type whose factory builds NoeaDestroyerEntity instances. Nothing is
 * registered until ENTITY_TYPES is registered on the mod event bus. Until then, NOEA_DESTROYER is
 * an unresolved reference that the attribute and item classes hold.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.NoeaDestroyerEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers the Destroyer entity type for Noea.
 */
public final class NoeaDestroyerEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "noeabosses");

    /**
     * Factory handed to the type builder; it receives the registered type and a level each time an
     * instance is made.
     */
    private static final EntityType.EntityFactory<NoeaDestroyerEntity> DESTROYER_FACTORY =
            new EntityType.EntityFactory<>() {
                @Override
                public NoeaDestroyerEntity m_20721_(EntityType<NoeaDestroyerEntity> type, Level level) {
                    return new NoeaDestroyerEntity((EntityType<? extends Monster>) type, level);
                }
            };

    /**
     * The supplier runs at registration time, not at class load, so the builder is only created
     * once the registry is ready.
     */
    public static final RegistryObject<EntityType<NoeaDestroyerEntity>> NOEA_DESTROYER =
            ENTITY_TYPES.register("noea_destroyer",
                    () -> EntityType.Builder.m_20704_(DESTROYER_FACTORY, MobCategory.MONSTER)
                            .m_20699_(0.9F, 2.2F)
                            .m_20712_("noeabosses:noea_destroyer"));

    private NoeaDestroyerEntities() {
    }
}
