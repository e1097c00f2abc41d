/*
 * Declares a deferred register holding two thrown-projectile entity types in the "noeabosses"
 * namespace, each a 0.25 by 0.25 miscellaneous entity. The register has to be attached to the mod
 * event bus before these RegistryObjects can resolve to their types.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.ThrownPotaraEntity;
import com.dramenix.noeabosses.entity.ThrownSenzuBeanEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class V090Entities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(
            ForgeRegistries.ENTITY_TYPES,
            "noeabosses"
    );

    /**
     * The factory is a supplier, so the type is only built when the registry fires. The id string
     * given to the final builder call matches the registered name.
     */
    public static final RegistryObject<EntityType<ThrownSenzuBeanEntity>> THROWN_SENZU_BEAN = ENTITY_TYPES.register(
            "thrown_senzu_bean",
            () -> EntityType.Builder.<ThrownSenzuBeanEntity>m_20704_(ThrownSenzuBeanEntity::new, MobCategory.MISC)
                    .m_20699_(0.25f, 0.25f)
                    .m_20702_(8)
                    .m_20717_(2)
                    .m_20712_("noeabosses:thrown_senzu_bean")
    );

    /**
     * Differs from the senzu bean only in the two integer builder settings, 12 and 1 here against
     * 8 and 2 there.
     */
    public static final RegistryObject<EntityType<ThrownPotaraEntity>> THROWN_POTARA = ENTITY_TYPES.register(
            "thrown_potara",
            () -> EntityType.Builder.<ThrownPotaraEntity>m_20704_(ThrownPotaraEntity::new, MobCategory.MISC)
                    .m_20699_(0.25f, 0.25f)
                    .m_20702_(12)
                    .m_20717_(1)
                    .m_20712_("noeabosses:thrown_potara")
    );

    private V090Entities() {
    }
}
