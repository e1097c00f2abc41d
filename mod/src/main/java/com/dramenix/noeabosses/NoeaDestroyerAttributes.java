/*
 * Supplies the attribute set for the Destroyer entity type when the mod event bus fires attribute
 * creation, starting from the shared boss builder and setting eight values on top of it. The
 * handler resolves the entity type's registry object, so NoeaDestroyerEntities must already have
 * registered that type by the time this event fires.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.NoeaBossEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers attributes for Noea's Destroyer entity type.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NoeaDestroyerAttributes {
    private NoeaDestroyerAttributes() {
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Any attribute not set below keeps whatever the shared boss builder holds.
        AttributeSupplier.Builder builder = NoeaBossEntity.createAttributes();
        builder.m_22268_(Attributes.f_22276_, 1024.0D);
        builder.m_22268_(Attributes.f_22281_, 2048.0D);
        builder.m_22268_(Attributes.f_22279_, 0.52D);
        builder.m_22268_(Attributes.f_22283_, 10.0D);
        builder.m_22268_(Attributes.f_22277_, 128.0D);
        builder.m_22268_(Attributes.f_22278_, 1.0D);
        builder.m_22268_(Attributes.f_22284_, 30.0D);
        builder.m_22268_(Attributes.f_22285_, 20.0D);
        // Calling get() here works only because entity types are registered before attribute
        // creation runs.
        event.put(NoeaDestroyerEntities.NOEA_DESTROYER.get(), builder.m_22265_());
    }
}
