/*
 * Declares a deferred register for entity types and the two boss types it adds. Each type is built
 * lazily in its register supplier from a small factory class that constructs the boss from its
 * type and level.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.BeerusBossEntity;
import com.dramenix.noeabosses.entity.WhisBossEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DivineEntities {
    /**
     * Entries are keyed under the noeabosses namespace, so the two entries become
     * noeabosses:beerus_boss and noeabosses:whis_boss.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "noeabosses");
    private DivineEntities(){}
    private static final EntityType.EntityFactory<BeerusBossEntity> BEERUS_FACTORY = new BeerusFactory();
    private static final EntityType.EntityFactory<WhisBossEntity> WHIS_FACTORY = new WhisFactory();
    /**
     * The factory's only method returns a new boss for the given type and level.
     */
    private static final class BeerusFactory implements EntityType.EntityFactory<BeerusBossEntity> {
        @Override public BeerusBossEntity m_20721_(EntityType<BeerusBossEntity> type, Level level) { return new BeerusBossEntity(type, level); }
    }
    private static final class WhisFactory implements EntityType.EntityFactory<WhisBossEntity> {
        @Override public WhisBossEntity m_20721_(EntityType<WhisBossEntity> type, Level level) { return new WhisBossEntity(type, level); }
    }
    /**
     * Both bosses use the MONSTER category. The string passed to m_20712_ matches the registry
     * name given to register.
     */
    public static final RegistryObject<EntityType<BeerusBossEntity>> BEERUS_BOSS = ENTITY_TYPES.register("beerus_boss", () -> EntityType.Builder.m_20704_(BEERUS_FACTORY, MobCategory.MONSTER).m_20699_(0.82f,2.32f).m_20712_("noeabosses:beerus_boss"));
    public static final RegistryObject<EntityType<WhisBossEntity>> WHIS_BOSS = ENTITY_TYPES.register("whis_boss", () -> EntityType.Builder.m_20704_(WHIS_FACTORY, MobCategory.MONSTER).m_20699_(0.78f,2.72f).m_20712_("noeabosses:whis_boss"));
}
