/*
 * Supplies an attribute map for each entity type this mod registers, plus the alien inhabitant
 * type, when Forge fires attribute creation. Four bosses and the sparring master go through one
 * helper that starts from the boss builder and overrides eight values. The announcer and Bulma get
 * a small hand-built map from the base Mob builder, and the remaining types reuse builders owned
 * by their entity classes.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.AlienInhabitantEntity;
import com.dramenix.noeabosses.entity.NoeaBossEntity;
import com.dramenix.noeabosses.entity.TrainingDummyEntity;
import com.dragonminez.common.init.entities.MastersEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The MOD bus is needed here because attribute creation is a mod-lifecycle event, not a game
 * event.
 */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class NoeaCommonEvents {
    private NoeaCommonEvents() {
    }

    @SubscribeEvent
    public static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put((EntityType) DeepSpaceEntities.ALIEN_INHABITANT.get(),
                AlienInhabitantEntity.createAttributes().m_22265_());
        // Arguments follow the helper's order of health, damage, speed, attack speed, armor and
        // armor toughness. The main Noea fight, at 12,000 health and 160 damage, sits well above
        // its three forms, which climb from 1,250 to 5,200 health.
        event.put((EntityType) NoeaEntities.NOEA.get(), attributes(12_000.0D, 160.0D, 0.48D, 8.0D, 42.0D, 28.0D));
        event.put((EntityType) NoeaEntities.NOEA_FRIEZA.get(), attributes(1_250.0D, 48.0D, 0.32D, 5.0D, 18.0D, 8.0D));
        event.put((EntityType) NoeaEntities.NOEA_CELL.get(), attributes(2_650.0D, 86.0D, 0.38D, 6.5D, 28.0D, 14.0D));
        event.put((EntityType) NoeaEntities.NOEA_KID_BUU.get(), attributes(5_200.0D, 138.0D, 0.45D, 8.0D, 38.0D, 22.0D));
        event.put((EntityType) NoeaEntities.SPARRING_MASTER.get(), attributes(5_000.0D, 80.0D, 0.38D, 6.0D, 24.0D, 12.0D));
        // Sets the attribute the helper fills from health to 20, puts a zero in the speed slot,
        // and uses 1.0 in the slot where bosses get a fixed 0.85.
        event.put((EntityType) NoeaEntities.TOURNAMENT_ANNOUNCER.get(), Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22265_());
        event.put((EntityType) NoeaEntities.GRAND_PRIEST.get(), MastersEntity.createAttributes().m_22265_());
        event.put((EntityType) NoeaEntities.FUSION_EXPERT_BULMA.get(), Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0D)
                .m_22268_(Attributes.f_22279_, 0.0D)
                .m_22268_(Attributes.f_22278_, 1.0D)
                .m_22265_());
        event.put((EntityType) NoeaEntities.FORM_DESIGNER.get(), MastersEntity.createAttributes().m_22265_());
        event.put((EntityType) NoeaEntities.TRAINING_DUMMY.get(), TrainingDummyEntity.attributes().m_22265_());
    }

    /**
     * Starts from NoeaBossEntity's builder so any attributes it adds stay in place, then
     * overwrites six from the arguments and two with constants every caller shares.
     */
    private static AttributeSupplier attributes(double health, double damage, double speed, double attackSpeed,
                                                double armor, double armorToughness) {
        AttributeSupplier.Builder builder = NoeaBossEntity.createAttributes();
        builder.m_22268_(Attributes.f_22276_, health);
        builder.m_22268_(Attributes.f_22281_, damage);
        builder.m_22268_(Attributes.f_22279_, speed);
        builder.m_22268_(Attributes.f_22283_, attackSpeed);
        // This value and the next are the same for every caller; only the six parameters vary per
        // boss.
        builder.m_22268_(Attributes.f_22277_, 96.0D);
        builder.m_22268_(Attributes.f_22278_, 0.85D);
        builder.m_22268_(Attributes.f_22284_, armor);
        builder.m_22268_(Attributes.f_22285_, armorToughness);
        return builder.m_22265_();
    }
}
