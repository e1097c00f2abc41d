/*
 * Supplies attribute sets for the two boss entity types when the mod-bus attribute creation event
 * fires. Each set starts from NoeaBossEntity's base builder, takes six values specific to that
 * boss, and adds two fixed values shared by both.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.NoeaBossEntity;

import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class DivineAttributes {
    private DivineAttributes(){}
    @SubscribeEvent public static void registerAttributes(EntityAttributeCreationEvent event){
        // Whis gets a higher value than Beerus for every parameter except attack damage, which is
        // 2048 for both.
        event.put(DivineEntities.BEERUS_BOSS.get(), make(250000.0,2048.0,0.66,16.0,50.0,30.0));
        event.put(DivineEntities.WHIS_BOSS.get(), make(500000.0,2048.0,0.78,20.0,60.0,40.0));
    }
    private static AttributeSupplier make(double health,double attackDamage,double movementSpeed,double attackSpeed,double armor,double armorToughness){
        // Starting from the base builder means any attribute not overwritten here keeps its base
        // value.
        AttributeSupplier.Builder b = NoeaBossEntity.createAttributes();
        b.m_22268_(Attributes.f_22276_, health); b.m_22268_(Attributes.f_22281_, attackDamage); b.m_22268_(Attributes.f_22279_, movementSpeed); b.m_22268_(Attributes.f_22283_, attackSpeed);
        // These two values are the same for both bosses and are not parameters.
        b.m_22268_(Attributes.f_22277_,160.0); b.m_22268_(Attributes.f_22278_,1.0); b.m_22268_(Attributes.f_22284_, armor); b.m_22268_(Attributes.f_22285_, armorToughness);
        return b.m_22265_();
    }
}
