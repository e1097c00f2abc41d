/*
 * Registers attributes for the companion entity types on the mod event bus. One supplier, built
 * from NoeaBossEntity.createAttributes() with eight values set on top, is given to every type in
 * WaifuEntities.ALL.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.NoeaBossEntity;
import com.dramenix.noeabosses.entity.WaifuCompanionEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.RegistryObject;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class WaifuCommonEvents {
    private WaifuCommonEvents() {}

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        // Built once and shared by all types, so a type that is not in ALL gets no attributes from
        // here.
        var attributes = attributes();
        for (RegistryObject<EntityType<WaifuCompanionEntity>> holder : WaifuEntities.ALL)
            event.put(holder.get(), attributes);
    }

    private static AttributeSupplier attributes() {
        var builder = NoeaBossEntity.createAttributes();
        // Each m_22268_ call sets one attribute on the builder returned by createAttributes(), and
        // m_22265_ turns the builder into the supplier that is handed out.
        builder.m_22268_(Attributes.f_22276_, 100_000.0D);
        builder.m_22268_(Attributes.f_22281_, 450.0D);
        builder.m_22268_(Attributes.f_22279_, 0.42D);
        builder.m_22268_(Attributes.f_22283_, 8.0D);
        builder.m_22268_(Attributes.f_22277_, 128.0D);
        builder.m_22268_(Attributes.f_22278_, 0.9D);
        builder.m_22268_(Attributes.f_22284_, 30.0D);
        builder.m_22268_(Attributes.f_22285_, 20.0D);
        return builder.m_22265_();
    }
}
