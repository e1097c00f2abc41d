/*
 * Declares the deferred registry of the mod's nine entity types under the noeabosses namespace.
 * Each field holds a RegistryObject whose supplier builds the EntityType only when registration
 * runs. Other code reaches a type through get(), as DeepSpaceCommands does for SUPER_SHENRON and
 * PLANET. That only works once registration has completed.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.AlienInhabitantEntity;
import com.dramenix.noeabosses.entity.DeepSpaceAsteroidEntity;
import com.dramenix.noeabosses.entity.DeepSpaceBlackHoleEntity;
import com.dramenix.noeabosses.entity.DeepSpaceExplosionEntity;
import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dramenix.noeabosses.entity.MajinGooEntity;
import com.dramenix.noeabosses.entity.SuperDragonBallEntity;
import com.dramenix.noeabosses.entity.SuperShenronEntity;
import com.dramenix.noeabosses.entity.VoidPredatorEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class DeepSpaceEntities {
  /**
   * Every register call below adds an entry to this one DeferredRegister. The register must be
   * added to the mod event bus for any field here to resolve.
   */
  public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister
      .create(ForgeRegistries.ENTITY_TYPES, "noeabosses");

  /**
   * Each type is built with its constructor reference as factory and MobCategory.MISC, except
   * ALIEN_INHABITANT. The string passed to the last builder call repeats the namespaced registry
   * name of that entry.
   */
  public static final RegistryObject<EntityType<MajinGooEntity>> MAJIN_GOO = ENTITY_TYPES.register("majin_goo",
      () -> EntityType.Builder.<MajinGooEntity>m_20704_(MajinGooEntity::new, MobCategory.MISC)
          .m_20699_(0.45F, 0.4F)
          .m_20702_(8).m_20717_(1)
          .m_20712_("noeabosses:majin_goo"));

  /**
   * The only CREATURE-category type, so it belongs to a different spawn category from all the MISC
   * entities.
   */
  public static final RegistryObject<EntityType<AlienInhabitantEntity>> ALIEN_INHABITANT = ENTITY_TYPES.register(
      "alien_inhabitant",
      () -> EntityType.Builder.<AlienInhabitantEntity>m_20704_(AlienInhabitantEntity::new, MobCategory.CREATURE)
          .m_20699_(0.6F, 1.9F)
          .m_20702_(10)
          .m_20712_("noeabosses:alien_inhabitant"));

  /**
   * Instantiated by the spawn_planet and spawn_moon commands. Its instances are the targets that
   * DeepSpaceEnterPlanetPacket looks up by network id.
   */
  public static final RegistryObject<EntityType<DeepSpacePlanetEntity>> PLANET = ENTITY_TYPES.register(
      "deep_space_planet",
      () -> EntityType.Builder.<DeepSpacePlanetEntity>m_20704_(DeepSpacePlanetEntity::new, MobCategory.MISC)
          .m_20699_(8.0F, 8.0F)
          .m_20702_(32).m_20717_(10)
          .m_20712_("noeabosses:deep_space_planet"));

  public static final RegistryObject<EntityType<DeepSpaceAsteroidEntity>> ASTEROID = ENTITY_TYPES.register(
      "deep_space_asteroid",
      () -> EntityType.Builder.<DeepSpaceAsteroidEntity>m_20704_(DeepSpaceAsteroidEntity::new, MobCategory.MISC)
          .m_20699_(2.0F, 2.0F)
          .m_20702_(10).m_20717_(5)
          .m_20712_("noeabosses:deep_space_asteroid"));

  public static final RegistryObject<EntityType<SuperDragonBallEntity>> SUPER_DRAGON_BALL = ENTITY_TYPES.register(
      "super_dragon_ball",
      () -> EntityType.Builder.<SuperDragonBallEntity>m_20704_(SuperDragonBallEntity::new, MobCategory.MISC)
          .m_20699_(8.0F, 8.0F)
          .m_20702_(64).m_20717_(5)
          .m_20712_("noeabosses:super_dragon_ball"));

  /**
   * Instantiated by DeepSpaceCommands.summonShenron, which returns 0 if the factory yields null.
   */
  public static final RegistryObject<EntityType<SuperShenronEntity>> SUPER_SHENRON = ENTITY_TYPES.register(
      "super_shenron",
      () -> EntityType.Builder.<SuperShenronEntity>m_20704_(SuperShenronEntity::new, MobCategory.MISC)
          .m_20699_(1.0F, 1.0F)
          .m_20702_(160).m_20717_(10)
          .m_20712_("noeabosses:super_shenron"));

  public static final RegistryObject<EntityType<DeepSpaceExplosionEntity>> PLANET_EXPLOSION = ENTITY_TYPES
      .register(
          "deep_space_explosion",
          () -> EntityType.Builder.<DeepSpaceExplosionEntity>m_20704_(DeepSpaceExplosionEntity::new, MobCategory.MISC)
              .m_20699_(8.0F, 8.0F)
              .m_20702_(128).m_20717_(2)
              .m_20712_("noeabosses:deep_space_explosion"));

  public static final RegistryObject<EntityType<DeepSpaceBlackHoleEntity>> BLACK_HOLE = ENTITY_TYPES.register(
      "deep_space_black_hole",
      () -> EntityType.Builder.<DeepSpaceBlackHoleEntity>m_20704_(DeepSpaceBlackHoleEntity::new, MobCategory.MISC)
          .m_20699_(4.0F, 4.0F)
          .m_20702_(128).m_20717_(10)
          .m_20712_("noeabosses:deep_space_black_hole"));

  /**
   * The only entry with an extra no-argument builder call before the id string.
   */
  public static final RegistryObject<EntityType<VoidPredatorEntity>> VOID_PREDATOR = ENTITY_TYPES.register(
      "void_predator",
      () -> EntityType.Builder.<VoidPredatorEntity>m_20704_(VoidPredatorEntity::new, MobCategory.MISC)
          .m_20699_(24.0F, 22.0F)
          .m_20702_(16).m_20717_(1).m_20719_()
          .m_20712_("noeabosses:void_predator"));

  private DeepSpaceEntities() {
  }
}
