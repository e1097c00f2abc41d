/*
 * Declares the mod's deferred entity-type register under the "noeabosses" namespace, and one
 * RegistryObject per entity type, each built by a supplier only when the register fires. Noea, its
 * three forms and the sparring master use MobCategory.MONSTER, while the announcer, grand priest,
 * Bulma, form designer and training dummy use MISC. NoeaCommonEvents reads these same
 * RegistryObjects to attach attributes, so a type added here also needs an entry there. Entries
 * only resolve once ENTITY_TYPES has been registered with the mod event bus.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.FormDesignerEntity;
import com.dramenix.noeabosses.entity.FusionExpertBulmaEntity;
import com.dramenix.noeabosses.entity.GrandPriestEntity;
import com.dramenix.noeabosses.entity.NoeaCellEntity;
import com.dramenix.noeabosses.entity.NoeaEncounterEntity;
import com.dramenix.noeabosses.entity.NoeaFriezaEntity;
import com.dramenix.noeabosses.entity.NoeaKidBuuEntity;
import com.dramenix.noeabosses.entity.SparringMasterEntity;
import com.dramenix.noeabosses.entity.TournamentAnnouncerEntity;
import com.dramenix.noeabosses.entity.TrainingDummyEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers Noea-specific bosses and NPCs.
 */
public final class NoeaEntities {
    /**
     * Every RegistryObject below is created through this register, so all the registry names share
     * its namespace.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "noeabosses");

    /**
     * The factory casts the concrete type to EntityType<? extends Monster>, the parameter type the
     * constructor takes. The Cell and Kid Buu factories follow the same pattern.
     */
    private static final EntityType.EntityFactory<NoeaFriezaEntity> FRIEZA_FACTORY =
            new EntityType.EntityFactory<>() {
                @Override
                public NoeaFriezaEntity m_20721_(EntityType<NoeaFriezaEntity> type, Level level) {
                    return new NoeaFriezaEntity((EntityType<? extends Monster>) type, level);
                }
            };

    private static final EntityType.EntityFactory<NoeaCellEntity> CELL_FACTORY =
            new EntityType.EntityFactory<>() {
                @Override
                public NoeaCellEntity m_20721_(EntityType<NoeaCellEntity> type, Level level) {
                    return new NoeaCellEntity((EntityType<? extends Monster>) type, level);
                }
            };

    private static final EntityType.EntityFactory<NoeaKidBuuEntity> KID_BUU_FACTORY =
            new EntityType.EntityFactory<>() {
                @Override
                public NoeaKidBuuEntity m_20721_(EntityType<NoeaKidBuuEntity> type, Level level) {
                    return new NoeaKidBuuEntity((EntityType<? extends Monster>) type, level);
                }
            };

    /**
     * The supplier runs when the register fires, not at class load. The string passed last repeats
     * the namespace and the registry path, so renaming an entry means changing both. Noea passes
     * 12 and 2 to the two int builder calls, where the MISC NPCs pass 12 and 10.
     */
    public static final RegistryObject<EntityType<NoeaEncounterEntity>> NOEA =
            ENTITY_TYPES.register("noea",
                    () -> EntityType.Builder.m_20704_(NoeaEncounterEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.9F, 2.2F)
                            .m_20702_(12)
                            .m_20717_(2)
                            .m_20712_("noeabosses:noea"));

    /**
     * The three form types set only their two float dimensions and their name. They skip the two
     * int builder calls the other types make, so those settings stay at the builder's defaults.
     */
    public static final RegistryObject<EntityType<NoeaFriezaEntity>> NOEA_FRIEZA =
            ENTITY_TYPES.register("noea_frieza",
                    () -> EntityType.Builder.m_20704_(FRIEZA_FACTORY, MobCategory.MONSTER)
                            .m_20699_(0.78F, 2.05F)
                            .m_20712_("noeabosses:noea_frieza"));

    public static final RegistryObject<EntityType<NoeaCellEntity>> NOEA_CELL =
            ENTITY_TYPES.register("noea_cell",
                    () -> EntityType.Builder.m_20704_(CELL_FACTORY, MobCategory.MONSTER)
                            .m_20699_(0.82F, 2.12F)
                            .m_20712_("noeabosses:noea_cell"));

    public static final RegistryObject<EntityType<NoeaKidBuuEntity>> NOEA_KID_BUU =
            ENTITY_TYPES.register("noea_kid_buu",
                    () -> EntityType.Builder.m_20704_(KID_BUU_FACTORY, MobCategory.MONSTER)
                            .m_20699_(0.88F, 2.2F)
                            .m_20712_("noeabosses:noea_kid_buu"));

    /**
     * The sparring master uses a constructor reference directly and the MONSTER category like the
     * bosses. It makes only the first int call, with the same 12 as the NPCs.
     */
    public static final RegistryObject<EntityType<SparringMasterEntity>> SPARRING_MASTER =
            ENTITY_TYPES.register("sparring_master",
                    () -> EntityType.Builder.m_20704_(SparringMasterEntity::new, MobCategory.MONSTER)
                            .m_20699_(0.65F, 1.85F)
                            .m_20702_(12)
                            .m_20712_("noeabosses:sparring_master"));

    /**
     * From here down the types are MISC and all pass 12 and 10 to the two int builder calls; they
     * differ only in their float dimensions and their name.
     */
    public static final RegistryObject<EntityType<TournamentAnnouncerEntity>> TOURNAMENT_ANNOUNCER =
            ENTITY_TYPES.register("tournament_announcer",
                    () -> EntityType.Builder.m_20704_(TournamentAnnouncerEntity::new, MobCategory.MISC)
                            .m_20699_(0.6F, 1.8F)
                            .m_20702_(12)
                            .m_20717_(10)
                            .m_20712_("noeabosses:tournament_announcer"));

    public static final RegistryObject<EntityType<GrandPriestEntity>> GRAND_PRIEST =
            ENTITY_TYPES.register("grand_priest",
                    () -> EntityType.Builder.m_20704_(GrandPriestEntity::new, MobCategory.MISC)
                            .m_20699_(0.6F, 1.9F)
                            .m_20702_(12)
                            .m_20717_(10)
                            .m_20712_("noeabosses:grand_priest"));

    public static final RegistryObject<EntityType<FusionExpertBulmaEntity>> FUSION_EXPERT_BULMA =
            ENTITY_TYPES.register("fusion_expert_bulma",
                    () -> EntityType.Builder.m_20704_(FusionExpertBulmaEntity::new, MobCategory.MISC)
                            .m_20699_(0.6F, 1.8F)
                            .m_20702_(12)
                            .m_20717_(10)
                            .m_20712_("noeabosses:fusion_expert_bulma"));

    public static final RegistryObject<EntityType<FormDesignerEntity>> FORM_DESIGNER =
            ENTITY_TYPES.register("form_designer",
                    () -> EntityType.Builder.m_20704_(FormDesignerEntity::new, MobCategory.MISC)
                            .m_20699_(0.6F, 1.8F)
                            .m_20702_(12)
                            .m_20717_(10)
                            .m_20712_("noeabosses:form_designer"));

    /**
     * The training dummy matches the other NPCs except for a second float of 1.9, the same as the
     * grand priest.
     */
    public static final RegistryObject<EntityType<TrainingDummyEntity>> TRAINING_DUMMY =
            ENTITY_TYPES.register("training_dummy",
                    () -> EntityType.Builder.m_20704_(TrainingDummyEntity::new, MobCategory.MISC)
                            .m_20699_(0.6F, 1.9F)
                            .m_20702_(12)
                            .m_20717_(10)
                            .m_20712_("noeabosses:training_dummy"));

    /**
     * Holds only static registrations and is never instantiated.
     */
    private NoeaEntities() {
    }
}
