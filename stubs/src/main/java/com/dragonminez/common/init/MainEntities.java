// Stand-in for the host mod's entity registry: entity types registered under the host's namespace, with the attributes of its living ones; a Super Janemba is made as a world boss, which a lair binds to its key
package com.dragonminez.common.init;

import com.dragonminez.common.init.entities.MastersEntity;
import com.dragonminez.common.init.entities.ShadowDummyEntity;
import com.dragonminez.common.init.entities.SpacePodEntity;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;
import com.dragonminez.common.init.entities.ki.KiExplosionEntity;
import com.dragonminez.common.init.entities.ki.KiLaserEntity;
import com.dragonminez.common.init.entities.ki.KiWaveEntity;
import com.dragonminez.common.init.entities.dragon.DragonWishEntity;
import com.dragonminez.common.init.entities.namek.NamekVillagerEntity;
import com.dragonminez.common.init.entities.namek.NamekWarriorEntity;
import com.dragonminez.common.init.entities.questnpc.QuestNPCEntity;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.init.entities.sagas.MiniJanembaStampedeEntity;
import com.dragonminez.common.init.entities.worldboss.WorldBossEntity;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class MainEntities {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "dragonminez");
    private static final Map<RegistryObject<? extends EntityType<? extends LivingEntity>>, Supplier<AttributeSupplier.Builder>> ATTRIBUTES =
            new LinkedHashMap<>();

    public static final RegistryObject<EntityType<DBSagasEntity>> BANDIT = living("bandit", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<NamekVillagerEntity>> CC_NAMEKIAN = living("cc_namekian", NamekVillagerEntity::new, MobCategory.CREATURE, 0.6F, 1.8F, () -> Mob.m_21552_());
    public static final RegistryObject<EntityType<DBSagasEntity>> DINOSAUR1 = living("dinosaur1", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> DINOSAUR2 = living("dinosaur2", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> DINOSAUR3 = living("dinosaur3", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DragonWishEntity>> SHENRON = living("shenron", DragonWishEntity::new, MobCategory.MISC, 2.0F, 6.0F, () -> Mob.m_21552_());
    public static final RegistryObject<EntityType<DragonWishEntity>> PORUNGA = living("porunga", DragonWishEntity::new, MobCategory.MISC, 2.0F, 6.0F, () -> Mob.m_21552_());
    public static final RegistryObject<EntityType<NamekVillagerEntity>> DINO_KID = living("dino_kid", NamekVillagerEntity::new, MobCategory.CREATURE, 0.6F, 1.8F, () -> Mob.m_21552_());
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_BABIDI = master("babidi");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_BEERUS = master("beerus");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_CELL = master("cell");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_DENDE = master("dende");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_ENMA = master("enma");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_FRIEZA = master("frieza");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_GERO = master("gero");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_GOHAN = master("gohan");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_GOKU = master("goku");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_GURU = master("guru");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_KAIOSAMA = master("kaiosama");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_KARIN = master("karin");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_KRILLIN = master("krillin");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_OLDKAI = master("oldkai");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_PICCOLO = master("piccolo");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_POPO = master("popo");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_ROSHI = master("roshi");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_TORIBOT = master("toribot");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_TRUNKS = master("trunks");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_URANAI = master("uranai");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_VEGETA = master("vegeta");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_WHIS = master("whis");
    public static final RegistryObject<EntityType<MastersEntity>> MASTER_YAMCHA = master("yamcha");
    public static final RegistryObject<EntityType<DBSagasEntity>> MINI_BUU = living("mini_buu", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<MiniJanembaStampedeEntity>> MINI_JANEMBA_STAMPEDE = living("mini_janemba_stampede", MiniJanembaStampedeEntity::new, MobCategory.MONSTER, 0.6F, 1.2F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<NamekVillagerEntity>> NAMEK_FROG = living("namek_frog", NamekVillagerEntity::new, MobCategory.CREATURE, 0.6F, 1.8F, () -> Mob.m_21552_());
    public static final RegistryObject<EntityType<NamekVillagerEntity>> NAMEK_FROG_GINYU = living("namek_frog_ginyu", NamekVillagerEntity::new, MobCategory.CREATURE, 0.6F, 1.8F, () -> Mob.m_21552_());
    public static final RegistryObject<EntityType<NamekVillagerEntity>> NAMEK_TRADER = living("namek_trader", NamekVillagerEntity::new, MobCategory.CREATURE, 0.6F, 1.8F, () -> Mob.m_21552_());
    public static final RegistryObject<EntityType<NamekWarriorEntity>> NAMEK_WARRIOR = living("namek_warrior", NamekWarriorEntity::new, MobCategory.CREATURE, 0.6F, 1.95F, () -> Mob.m_21552_());
    public static final RegistryObject<EntityType<QuestNPCEntity>> QUEST_NPC = living("quest_npc", QuestNPCEntity::new, MobCategory.MISC, 0.6F, 1.8F, () -> MastersEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> RED_RIBBON_ROBOT1 = living("red_ribbon_robot1", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> RED_RIBBON_ROBOT2 = living("red_ribbon_robot2", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> RED_RIBBON_ROBOT3 = living("red_ribbon_robot3", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> RED_RIBBON_SOLDIER = living("red_ribbon_soldier", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> ROBOT_XENOVERSE = living("robot_xenoverse", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SABERTOOTH = living("sabertooth", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_A13 = living("saga_a13", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_A14 = living("saga_a14", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_A15 = living("saga_a15", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_A16 = living("saga_a16", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_A17 = living("saga_a17", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_A18 = living("saga_a18", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_A19 = living("saga_a19", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BABIDI = living("saga_babidi", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BIDO = living("saga_bido", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BIO_BROLY = living("saga_bio_broly", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BIO_BROLY_GIANT = living("saga_bio_broly_giant", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BOJACK = living("saga_bojack", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BOJACK_FP = living("saga_bojack_fp", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BROLY_BASE = living("saga_broly_base", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BROLY_LSSJ = living("saga_broly_lssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BROLY_SSJ = living("saga_broly_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BROLY_SSJ_RESTRICTED = living("saga_broly_ssj_restricted", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BUJIN = living("saga_bujin", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BULMA = living("saga_bulma", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BURTER = living("saga_burter", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_BUU_FAT = living("saga_buu_fat", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_CELL_IMPERFECT = living("saga_cell_imperfect", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_CELL_JR = living("saga_cell_jr", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_CELL_PERFECT = living("saga_cell_perfect", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_CELL_SEMIPERFECT = living("saga_cell_semiperfect", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_CELL_SUPERPERFECT = living("saga_cell_superperfect", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_CHAOZ = living("saga_chaoz", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_COOLER = living("saga_cooler", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_COOLER_5TA = living("saga_cooler_5ta", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_CUI = living("saga_cui", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_DABURA = living("saga_dabura", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_DODORIA = living("saga_dodoria", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_DORE = living("saga_dore", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_DRGERO = living("saga_drgero", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_DR_WHEELO = living("saga_dr_wheelo", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_EVILBUU = living("saga_evilbuu", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FREEZER_BASE = living("saga_freezer_base", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FREEZER_FIRST = living("saga_freezer_first", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FREEZER_FP = living("saga_freezer_fp", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FREEZER_SECOND = living("saga_freezer_second", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FREEZER_THIRD = living("saga_freezer_third", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FRIEZA_SOLDIER = living("saga_frieza_soldier", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FRIEZA_SOLDIER2 = living("saga_frieza_soldier2", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FRIEZA_SOLDIER3 = living("saga_frieza_soldier3", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FUTURE_GOHAN_BASE = living("saga_future_gohan_base", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FUTURE_GOHAN_SSJ = living("saga_future_gohan_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FUTURE_TRUNKS_BASE = living("saga_future_trunks_base", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FUTURE_TRUNKS_KID_BASE = living("saga_future_trunks_kid_base", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FUTURE_TRUNKS_KID_SSJ = living("saga_future_trunks_kid_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FUTURE_TRUNKS_SSG3 = living("saga_future_trunks_ssg3", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_FUTURE_TRUNKS_SSJ = living("saga_future_trunks_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GARLICK_JR = living("saga_garlick_jr", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GARLICK_JR_TRANSFORMED = living("saga_garlick_jr_transformed", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GETE_ROBOT = living("saga_gete_robot", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GINYU = living("saga_ginyu", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GINYU_GOKU = living("saga_ginyu_goku", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOHAN_END_BASE = living("saga_gohan_end_base", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOHAN_END_SSJ = living("saga_gohan_end_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOHAN_END_SSJ2 = living("saga_gohan_end_ssj2", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOHAN_END_ULTIMATE = living("saga_gohan_end_ultimate", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOHAN_MID_BASE = living("saga_gohan_mid_base", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOHAN_MID_SSJ = living("saga_gohan_mid_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOHAN_MID_SSJ2 = living("saga_gohan_mid_ssj2", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOKUA = living("saga_gokua", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOKU_EARLY = living("saga_goku_early", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOKU_EARLY_NOWEIGHTS = living("saga_goku_early_noweights", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOKU_END_BASE = living("saga_goku_end_base", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOKU_END_SSJ = living("saga_goku_end_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOKU_END_SSJ2 = living("saga_goku_end_ssj2", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOKU_END_SSJ3 = living("saga_goku_end_ssj3", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOKU_MID_BASE = living("saga_goku_mid_base", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOKU_MID_SSJ = living("saga_goku_mid_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOTEN = living("saga_goten", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOTENKS = living("saga_gotenks", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOTENKS_SSJ = living("saga_gotenks_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOTENKS_SSJ3 = living("saga_gotenks_ssj3", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GOTEN_SSJ = living("saga_goten_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_GULDO = living("saga_guldo", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_HIRUDEGARN = living("saga_hirudegarn", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_HIRUDEGARN_INCOMPLETE_1 = living("saga_hirudegarn_incomplete_1", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_HIRUDEGARN_INCOMPLETE_2 = living("saga_hirudegarn_incomplete_2", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_JANEMBA_FAT = living("saga_janemba_fat", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_JEICE = living("saga_jeice", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_KIBITO = living("saga_kibito", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_KIDBUU = living("saga_kidbuu", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_KID_GOHAN = living("saga_kid_gohan", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_KID_TRUNKS = living("saga_kid_trunks", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_KID_TRUNKS_SSJ = living("saga_kid_trunks_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_KING_COLD = living("saga_king_cold", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_KRILLIN = living("saga_krillin", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_MECHA_FRIEZA = living("saga_mecha_frieza", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_METAL_COOLER = living("saga_metal_cooler", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_METAL_COOLER_CORE = living("saga_metal_cooler_core", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_MORO_SOLDIER = living("saga_moro_soldier", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_NAIL = living("saga_nail", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_NAPPA = living("saga_nappa", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_NEIZ = living("saga_neiz", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_OZARU = living("saga_ozaru", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_OZARU_VEGETA = living("saga_ozaru_vegeta", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_PAIKUHAN = living("saga_paikuhan", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_PARAGUS = living("saga_paragus", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_PICCOLO_EARLY = living("saga_piccolo_early", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_PICCOLO_KAMI = living("saga_piccolo_kami", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_PUIPUI = living("saga_puipui", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_RADITZ = living("saga_raditz", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_RECOOME = living("saga_recoome", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SAIBAMAN = living("saga_saibaman", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SAIBAMAN2 = living("saga_saibaman2", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SAIBAMAN3 = living("saga_saibaman3", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SAIBAMAN4 = living("saga_saibaman4", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SAIBAMAN5 = living("saga_saibaman5", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SAIBAMAN6 = living("saga_saibaman6", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SALZA = living("saga_salza", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SHIN = living("saga_shin", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SLUG = living("saga_slug", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SLUG_GIANT = living("saga_slug_giant", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SLUG_SOLDIER = living("saga_slug_soldier", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SPOPOVITCH = living("saga_spopovitch", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SUPERBUU = living("saga_superbuu", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SUPERBUU_GOHAN = living("saga_superbuu_gohan", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SUPERBUU_GOTENKS = living("saga_superbuu_gotenks", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SUPERBUU_PICCOLO = living("saga_superbuu_piccolo", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SUPER_A13 = living("saga_super_a13", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SUPER_HIRUDEGARN = living("saga_super_hirudegarn", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_SUPER_JANEMBA = living("saga_super_janemba", WorldBossEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_TIEN_EARLY = living("saga_tien_early", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_TURLES = living("saga_turles", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_VEGETA = living("saga_vegeta", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_VEGETA_END_BASE = living("saga_vegeta_end_base", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_VEGETA_END_SSJ = living("saga_vegeta_end_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_VEGETA_END_SSJ2 = living("saga_vegeta_end_ssj2", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_VEGETA_MAJIN = living("saga_vegeta_majin", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_VEGETA_MID = living("saga_vegeta_mid", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_VEGETA_MID_SSG2 = living("saga_vegeta_mid_ssg2", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_VEGETA_MID_SSJ = living("saga_vegeta_mid_ssj", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_VEGETA_NAMEK = living("saga_vegeta_namek", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_VIDEL = living("saga_videl", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_YAKON = living("saga_yakon", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_YAMCHA = living("saga_yamcha", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_ZANGYA = living("saga_zangya", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_ZARBON = living("saga_zarbon", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<DBSagasEntity>> SAGA_ZARBON_TRANSF = living("saga_zarbon_transf", DBSagasEntity::new, MobCategory.MONSTER, 0.6F, 1.8F, () -> DBSagasEntity.createAttributes());
    public static final RegistryObject<EntityType<ShadowDummyEntity>> SHADOW_DUMMY = living("shadow_dummy", ShadowDummyEntity::new, MobCategory.MISC, 0.6F, 1.8F, () -> Mob.m_21552_());
    public static final RegistryObject<EntityType<SpacePodEntity>> SPACE_POD = living("space_pod", SpacePodEntity::new, MobCategory.MISC, 1.5F, 1.5F, () -> Mob.m_21552_());
    public static final RegistryObject<EntityType<KiExplosionEntity>> KI_EXPLOSION = ENTITY_TYPES.register("ki_explosion",
            () -> EntityType.Builder.<KiExplosionEntity>m_20704_(KiExplosionEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("ki_explosion"));
    public static final RegistryObject<EntityType<AbstractKiProjectile>> KI_BLAST = ENTITY_TYPES.register("ki_blast",
            () -> EntityType.Builder.<AbstractKiProjectile>m_20704_((type, level) -> new AbstractKiProjectile(type, level, AbstractKiProjectile.KiType.MEDIUM_BALL), MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("ki_blast"));
    public static final RegistryObject<EntityType<KiLaserEntity>> KI_LASER = ENTITY_TYPES.register("ki_laser",
            () -> EntityType.Builder.<KiLaserEntity>m_20704_(KiLaserEntity::new, MobCategory.MISC).m_20699_(0.5F, 0.5F).m_20712_("ki_laser"));
    public static final RegistryObject<EntityType<KiWaveEntity>> KI_WAVE = ENTITY_TYPES.register("ki_wave",
            () -> EntityType.Builder.<KiWaveEntity>m_20704_(KiWaveEntity::new, MobCategory.MISC).m_20699_(1.0F, 1.0F).m_20712_("ki_wave"));

    /** A master as the host makes it: named after its kind, so "master_whis" is Whis ("whis"). */
    private static RegistryObject<EntityType<MastersEntity>> master(String name) {
        return living("master_" + name, (type, level) -> {
            MastersEntity master = new MastersEntity(type, level);
            master.setMasterName(name);
            return master;
        }, MobCategory.MISC, 0.6F, 1.8F, MastersEntity::createAttributes);
    }

    private static <T extends LivingEntity> RegistryObject<EntityType<T>> living(String name, EntityType.EntityFactory<T> factory,
            MobCategory category, float width, float height, Supplier<AttributeSupplier.Builder> attributes) {
        RegistryObject<EntityType<T>> type = ENTITY_TYPES.register(name,
                () -> EntityType.Builder.m_20704_(factory, category).m_20699_(width, height).m_20712_(name));
        ATTRIBUTES.put(type, attributes);
        return type;
    }

    private static void createAttributes(EntityAttributeCreationEvent event) {
        ATTRIBUTES.forEach((type, attributes) -> event.put(type.get(), attributes.get().m_22265_()));
    }

    public static void register(IEventBus bus) {
        ENTITY_TYPES.register(bus);
        bus.addListener(EventPriority.NORMAL, false, EntityAttributeCreationEvent.class, MainEntities::createAttributes);
    }
}
