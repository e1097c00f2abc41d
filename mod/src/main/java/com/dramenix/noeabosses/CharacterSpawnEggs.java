/*
 * Declares one spawn egg item per mob type and queues each on a single item DeferredRegister under
 * the noeabosses namespace. Every public field is initialized through egg(), which hands the
 * register an EggSupplier and appends the returned RegistryObject to ALL_EGGS, so the list holds
 * the same handles in field order. The item itself is built only when the registry calls
 * EggSupplier.get(), and the entity type it spawns is reached through the stored supplier. All of
 * this runs during static initialization, so the first touch of the class queues all 188 eggs at
 * once, and ITEMS must still be attached to an event bus for any of them to reach the item
 * registry.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.MainEntities;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraftforge.common.ForgeSpawnEggItem;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

/**
 * Registers a spawn egg item for the DragonMineZ characters and creatures, plus the
 * noeabosses mobs. Every egg is also collected in {@link #ALL_EGGS}.
 */
public final class CharacterSpawnEggs {

    /**
     * Only static members exist; the private constructor keeps instances from being made, and
     * loading the class is what performs every registration below.
     */
    private CharacterSpawnEggs() {}

    /**
     * All eggs share this one register, so each id becomes noeabosses:<id>, for example
     * noeabosses:dmz_master_karin_spawn_egg. DeferredRegister only records entries at this point;
     * nothing enters the item registry until ITEMS.register(IEventBus) has been called and the
     * registry event fires. Entries cannot be added after that event, so this class has to be
     * initialized before then, which any reference to ITEMS guarantees because it triggers the
     * whole static initializer.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "noeabosses");
    //Collects every egg as it's declared. Static fields init in declaration order, so this list is created before the first egg is added.
    public static final List<RegistryObject<Item>> ALL_EGGS = new ArrayList<>();

    /**
     * Queues one item under id and records its handle, which keeps ALL_EGGS and the public fields
     * holding the same objects in the same order. ITEMS.register throws on an id queued twice or
     * on an id that is not a valid resource path (lowercase letters, digits, underscore, dash,
     * dot, slash). Because this runs inside a static initializer, such an exception fails the
     * class load as a whole. The bound on type means only suppliers of Mob entity types compile
     * here.
     */
    private static RegistryObject<Item> egg(String id, Supplier<? extends EntityType<? extends Mob>> type, int primary, int secondary) {
        // The returned RegistryObject is empty until the registry event has run; calling get() on
        // it before that throws, so callers must not resolve an egg during class init.
        RegistryObject<Item> r = ITEMS.register(id, new EggSupplier(type, primary, secondary));
        // Appended only after register returns, so an id rejected by the register never reaches
        // the list; after all 188 calls below the list size equals the number of egg fields.
        ALL_EGGS.add(r);
        return r;
    }

    /**
     * A named Supplier rather than a lambda; it captures the entity supplier and both colors so
     * the item can be built later, at the moment the registry asks for it.
     */
    private static final class EggSupplier implements Supplier<Item> {
        /**
         * Kept as a supplier rather than an EntityType, so the entity type does not need to exist
         * when the egg is declared; it is passed to ForgeSpawnEggItem unresolved.
         */
        private final Supplier<? extends EntityType<? extends Mob>> type;
        /**
         * Packed 0xRRGGBB ints for the egg's background and highlight colors. Example: 15430911 >>
         * 16 = 235, (15430911 >> 8) & 0xFF = 116, 15430911 & 0xFF = 255, so it is 0xEB74FF.
         */
        private final int primary, secondary;
        /**
         * Stores the arguments as given; no value is checked here, so any int is accepted as a
         * color.
         */
        EggSupplier(Supplier<? extends EntityType<? extends Mob>> type, int primary, int secondary) {
            this.type = type;
            this.primary = primary;
            this.secondary = secondary;
        }
        //Creates the egg item when the registry asks for it; the entity type itself stays behind its supplier.
        @Override public Item get() {
            // Each call builds a new item with default Item.Properties, so the egg gets the
            // default stack size of 64 and no other property is set here.
            return new ForgeSpawnEggItem(type, primary, secondary, new Item.Properties());
        }
    }

    //DragonMineZ masters and creatures --------------------------------------------
    public static final RegistryObject<Item> EGG_MASTER_KARIN     = egg("dmz_master_karin_spawn_egg",          MainEntities.MASTER_KARIN,      15430911, 7861945);
    /**
     * Every line in this block follows one pattern: id, entity supplier from MainEntities,
     * background color, highlight color. Karin on the line above is ALL_EGGS index 0, this one
     * index 1. Worked colors: 7434487 is 0x7170F7 (113, 112, 247) and 3846897 is 0x3AB2F1 (58,
     * 178, 241).
     */
    public static final RegistryObject<Item> EGG_MASTER_GOKU      = egg("dmz_master_goku_spawn_egg",           MainEntities.MASTER_GOKU,       7434487, 3846897);
    /**
     * The id must stay in step with the item's model and language entries, which are looked up by
     * registry name, for example item.noeabosses.dmz_master_kaiosama_spawn_egg as the translation
     * key.
     */
    public static final RegistryObject<Item> EGG_MASTER_KAIOSAMA  = egg("dmz_master_kaiosama_spawn_egg",       MainEntities.MASTER_KAIOSAMA,   4189812, 3178492);
    public static final RegistryObject<Item> EGG_MASTER_ROSHI     = egg("dmz_master_roshi_spawn_egg",          MainEntities.MASTER_ROSHI,      15429798, 11777713);
    public static final RegistryObject<Item> EGG_MASTER_URANAI    = egg("dmz_master_uranai_spawn_egg",         MainEntities.MASTER_URANAI,     12185185, 7828412);
    /**
     * Worked colors: 15102951 is 0xE673E7 (230, 115, 231) and 15989943 is 0xF3FCB7 (243, 252,
     * 183), found by shifting right 16 for red, right 8 masked with 0xFF for green, and masking
     * with 0xFF for blue.
     */
    public static final RegistryObject<Item> EGG_MASTER_ENMA      = egg("dmz_master_enma_spawn_egg",           MainEntities.MASTER_ENMA,       15102951, 15989943);
    public static final RegistryObject<Item> EGG_MASTER_DENDE     = egg("dmz_master_dende_spawn_egg",          MainEntities.MASTER_DENDE,      15365603, 3257595);
    public static final RegistryObject<Item> EGG_MASTER_GERO      = egg("dmz_master_gero_spawn_egg",           MainEntities.MASTER_GERO,       14790503, 7467902);
    public static final RegistryObject<Item> EGG_MASTER_POPO      = egg("dmz_master_popo_spawn_egg",           MainEntities.MASTER_POPO,       16131511, 3931259);
    /**
     * Renaming an id changes the registry key, so egg stacks already saved under the old name no
     * longer resolve to this item; reordering lines only changes ALL_EGGS order, not any id.
     */
    public static final RegistryObject<Item> EGG_MASTER_GURU      = egg("dmz_master_guru_spawn_egg",           MainEntities.MASTER_GURU,       15625077, 3407094);
    public static final RegistryObject<Item> EGG_MASTER_TORIBOT   = egg("dmz_master_toribot_spawn_egg",        MainEntities.MASTER_TORIBOT,    11448231, 3243327);
    /**
     * Worked colors: 3371117 is 0x33706D (51, 112, 109) and 12220080 is 0xBA76B0 (186, 118, 176).
     */
    public static final RegistryObject<Item> EGG_MASTER_PICCOLO   = egg("dmz_master_piccolo_spawn_egg",        MainEntities.MASTER_PICCOLO,    3371117, 12220080);
    public static final RegistryObject<Item> EGG_MASTER_GOHAN     = egg("dmz_master_gohan_spawn_egg",          MainEntities.MASTER_GOHAN,      15251308, 16642430);
    public static final RegistryObject<Item> EGG_MASTER_BABIDI    = egg("dmz_master_babidi_spawn_egg",         MainEntities.MASTER_BABIDI,     15495416, 11909297);
    public static final RegistryObject<Item> EGG_MASTER_OLDKAI    = egg("dmz_master_oldkai_spawn_egg",         MainEntities.MASTER_OLDKAI,     8204392, 3455536);
    /**
     * Field name and id differ only by the dmz_ prefix and spawn_egg suffix; keeping that pattern
     * is what lets a new line be added by copying a neighbour.
     */
    public static final RegistryObject<Item> EGG_MASTER_CELL      = egg("dmz_master_cell_spawn_egg",           MainEntities.MASTER_CELL,       8271143, 8322106);
    public static final RegistryObject<Item> EGG_MASTER_VEGETA    = egg("dmz_master_vegeta_spawn_egg",         MainEntities.MASTER_VEGETA,     16376889, 12563448);
    public static final RegistryObject<Item> EGG_MASTER_FRIEZA    = egg("dmz_master_frieza_spawn_egg",         MainEntities.MASTER_FRIEZA,     2548846, 3292664);
    public static final RegistryObject<Item> EGG_MASTER_TRUNKS    = egg("dmz_master_trunks_spawn_egg",         MainEntities.MASTER_TRUNKS,     12105639, 16347455);
    public static final RegistryObject<Item> EGG_MASTER_YAMCHA    = egg("dmz_master_yamcha_spawn_egg",         MainEntities.MASTER_YAMCHA,     10779554, 7829751);
    public static final RegistryObject<Item> EGG_MASTER_KRILLIN   = egg("dmz_master_krillin_spawn_egg",        MainEntities.MASTER_KRILLIN,    12543844, 3767998);
    /**
     * Beerus and Whis also get separate boss eggs at the end of the file; those use different ids
     * and different entity suppliers, so the ids do not collide.
     */
    public static final RegistryObject<Item> EGG_MASTER_BEERUS    = egg("dmz_master_beerus_spawn_egg",         MainEntities.MASTER_BEERUS,     2171362, 7615091);
    public static final RegistryObject<Item> EGG_MASTER_WHIS      = egg("dmz_master_whis_spawn_egg",           MainEntities.MASTER_WHIS,       15295267, 3535542);
    /**
     * First of the creature entries, ALL_EGGS index 23 (line order minus Karin's position); these
     * use the same egg() path as the masters.
     */
    public static final RegistryObject<Item> EGG_DINOSAUR1        = egg("dmz_dinosaur1_spawn_egg",             MainEntities.DINOSAUR1,         7354538, 3846257);
    public static final RegistryObject<Item> EGG_DINOSAUR2        = egg("dmz_dinosaur2_spawn_egg",             MainEntities.DINOSAUR2,         7563125, 11859646);
    public static final RegistryObject<Item> EGG_DINOSAUR3        = egg("dmz_dinosaur3_spawn_egg",             MainEntities.DINOSAUR3,         14810354, 7844857);
    public static final RegistryObject<Item> EGG_DINO_KID         = egg("dmz_dino_kid_spawn_egg",              MainEntities.DINO_KID,          3009338, 16006134);
    public static final RegistryObject<Item> EGG_SABERTOOTH       = egg("dmz_sabertooth_spawn_egg",            MainEntities.SABERTOOTH,        7665461, 12253630);
    /**
     * Two frog entries follow; each has its own id and entity supplier, so neither overwrites the
     * other in the register.
     */
    public static final RegistryObject<Item> EGG_NAMEK_FROG       = egg("dmz_namek_frog_spawn_egg",            MainEntities.NAMEK_FROG,        8266876, 3980408);
    public static final RegistryObject<Item> EGG_NAMEK_FROG_GINYU = egg("dmz_namek_frog_ginyu_spawn_egg",      MainEntities.NAMEK_FROG_GINYU,  16738488, 7847601);
    /**
     * Worked colors: 16345763 is 0xF96AA3 (249, 106, 163) and 16364213 is 0xF9B2B5 (249, 178,
     * 181); both share the red byte 249 and differ in green and blue.
     */
    public static final RegistryObject<Item> EGG_BANDIT           = egg("dmz_bandit_spawn_egg",                MainEntities.BANDIT,            16345763, 16364213);
    /**
     * The robot and soldier ids below keep the same id-to-field pattern even though their columns
     * are aligned differently.
     */
    public static final RegistryObject<Item> EGG_RED_RIBBON_ROBOT1 = egg("dmz_red_ribbon_robot1_spawn_egg",   MainEntities.RED_RIBBON_ROBOT1, 7010725, 7648691);
    public static final RegistryObject<Item> EGG_RED_RIBBON_ROBOT2 = egg("dmz_red_ribbon_robot2_spawn_egg",   MainEntities.RED_RIBBON_ROBOT2, 3780903, 3552050);
    public static final RegistryObject<Item> EGG_RED_RIBBON_ROBOT3 = egg("dmz_red_ribbon_robot3_spawn_egg",   MainEntities.RED_RIBBON_ROBOT3, 14708331, 8368380);
    public static final RegistryObject<Item> EGG_RED_RIBBON_SOLDIER = egg("dmz_red_ribbon_soldier_spawn_egg", MainEntities.RED_RIBBON_SOLDIER, 10595513, 15807353);
    public static final RegistryObject<Item> EGG_NAMEK_TRADER     = egg("dmz_namek_trader_spawn_egg",          MainEntities.NAMEK_TRADER,      12365480, 12155261);
    public static final RegistryObject<Item> EGG_CC_NAMEKIAN      = egg("dmz_cc_namekian_spawn_egg",           MainEntities.CC_NAMEKIAN,       3323880, 7878015);
    public static final RegistryObject<Item> EGG_NAMEK_WARRIOR     = egg("dmz_namek_warrior_spawn_egg",         MainEntities.NAMEK_WARRIOR,     3554231, 12336247);
    /**
     * Last entry of this block, ALL_EGGS index 38, so the saga eggs start at index 39.
     */
    public static final RegistryObject<Item> EGG_ROBOT_XENOVERSE   = egg("dmz_robot_xenoverse_spawn_egg",      MainEntities.ROBOT_XENOVERSE,   16727348, 12172922);

    //DragonMineZ saga characters ---------------------------------------------------
    public static final RegistryObject<Item> EGG_SAGA_GOKU_EARLY         = egg("dmz_saga_goku_early_spawn_egg",          MainEntities.SAGA_GOKU_EARLY,         15132897, 4046321);
    /**
     * Id and field name both carry the _noweights suffix; every one of the 188 ids must be unique,
     * so each variant of one character needs its own suffix, as here.
     */
    public static final RegistryObject<Item> EGG_SAGA_GOKU_EARLY_NOWEIGHTS = egg("dmz_saga_goku_early_noweights_spawn_egg", MainEntities.SAGA_GOKU_EARLY_NOWEIGHTS, 6759535, 11714104);
    public static final RegistryObject<Item> EGG_SAGA_PICCOLO_EARLY      = egg("dmz_saga_piccolo_early_spawn_egg",       MainEntities.SAGA_PICCOLO_EARLY,      11599856, 3879423);
    public static final RegistryObject<Item> EGG_SAGA_CHAOZ              = egg("dmz_saga_chaoz_spawn_egg",               MainEntities.SAGA_CHAOZ,              15905017, 16643377);
    /**
     * Six saibaman variants follow, each with its own numbered id and entity. Worked colors:
     * 3091768 is 0x2F2D38 (47, 45, 56) and 16399994 is 0xFA3E7A (250, 62, 122).
     */
    public static final RegistryObject<Item> EGG_SAGA_SAIBAMAN           = egg("dmz_saga_saibaman_spawn_egg",            MainEntities.SAGA_SAIBAMAN,           3091768, 16399994);
    public static final RegistryObject<Item> EGG_SAGA_SAIBAMAN2          = egg("dmz_saga_saibaman2_spawn_egg",           MainEntities.SAGA_SAIBAMAN2,          7667134, 16300539);
    public static final RegistryObject<Item> EGG_SAGA_SAIBAMAN3          = egg("dmz_saga_saibaman3_spawn_egg",           MainEntities.SAGA_SAIBAMAN3,          2843188, 16004852);
    public static final RegistryObject<Item> EGG_SAGA_SAIBAMAN4          = egg("dmz_saga_saibaman4_spawn_egg",           MainEntities.SAGA_SAIBAMAN4,          10876849, 3242943);
    public static final RegistryObject<Item> EGG_SAGA_SAIBAMAN5          = egg("dmz_saga_saibaman5_spawn_egg",           MainEntities.SAGA_SAIBAMAN5,          11068775, 3764730);
    public static final RegistryObject<Item> EGG_SAGA_SAIBAMAN6          = egg("dmz_saga_saibaman6_spawn_egg",           MainEntities.SAGA_SAIBAMAN6,          11788729, 3241907);
    /**
     * Class initialization runs these lines top to bottom, so an exception from any id here stops
     * every later field from being set.
     */
    public static final RegistryObject<Item> EGG_SAGA_RADITZ             = egg("dmz_saga_raditz_spawn_egg",              MainEntities.SAGA_RADITZ,             12266107, 3503732);
    public static final RegistryObject<Item> EGG_SAGA_NAPPA              = egg("dmz_saga_nappa_spawn_egg",               MainEntities.SAGA_NAPPA,              2995108, 15874935);
    public static final RegistryObject<Item> EGG_SAGA_VEGETA             = egg("dmz_saga_vegeta_spawn_egg",              MainEntities.SAGA_VEGETA,             15792830, 11923957);
    public static final RegistryObject<Item> EGG_SAGA_OZARU_VEGETA       = egg("dmz_saga_ozaru_vegeta_spawn_egg",        MainEntities.SAGA_OZARU_VEGETA,       6840564, 4108529);
    public static final RegistryObject<Item> EGG_SAGA_OZARU              = egg("dmz_saga_ozaru_spawn_egg",               MainEntities.SAGA_OZARU,              3334251, 8156592);
    /**
     * ALL_EGGS index 54; the three frieza soldier entries and the moro soldier below are separate
     * entities with separate ids.
     */
    public static final RegistryObject<Item> EGG_SAGA_FRIEZA_SOLDIER       = egg("dmz_saga_frieza_soldier_spawn_egg",       MainEntities.SAGA_FRIEZA_SOLDIER,       15792495, 3387890);
    public static final RegistryObject<Item> EGG_SAGA_FRIEZA_SOLDIER2      = egg("dmz_saga_frieza_soldier2_spawn_egg",      MainEntities.SAGA_FRIEZA_SOLDIER2,      15885041, 7976117);
    public static final RegistryObject<Item> EGG_SAGA_FRIEZA_SOLDIER3      = egg("dmz_saga_frieza_soldier3_spawn_egg",      MainEntities.SAGA_FRIEZA_SOLDIER3,      12395570, 16202296);
    public static final RegistryObject<Item> EGG_SAGA_MORO_SOLDIER         = egg("dmz_saga_moro_soldier_spawn_egg",         MainEntities.SAGA_MORO_SOLDIER,         15215999, 16232506);
    public static final RegistryObject<Item> EGG_SAGA_CUI                = egg("dmz_saga_cui_spawn_egg",                 MainEntities.SAGA_CUI,                2716715, 8139448);
    public static final RegistryObject<Item> EGG_SAGA_DODORIA            = egg("dmz_saga_dodoria_spawn_egg",             MainEntities.SAGA_DODORIA,            15427043, 16119483);
    public static final RegistryObject<Item> EGG_SAGA_VEGETA_NAMEK        = egg("dmz_saga_vegeta_namek_spawn_egg",         MainEntities.SAGA_VEGETA_NAMEK,         6568363, 15906931);
    public static final RegistryObject<Item> EGG_SAGA_ZARBON              = egg("dmz_saga_zarbon_spawn_egg",               MainEntities.SAGA_ZARBON,               11084901, 8221304);
    public static final RegistryObject<Item> EGG_SAGA_ZARBON_TRANSF       = egg("dmz_saga_zarbon_transf_spawn_egg",        MainEntities.SAGA_ZARBON_TRANSF,        10658169, 7419186);
    public static final RegistryObject<Item> EGG_SAGA_GULDO               = egg("dmz_saga_guldo_spawn_egg",               MainEntities.SAGA_GULDO,               16116458, 7601077);
    public static final RegistryObject<Item> EGG_SAGA_RECOOME             = egg("dmz_saga_recoome_spawn_egg",             MainEntities.SAGA_RECOOME,             14907428, 3913456);
    public static final RegistryObject<Item> EGG_SAGA_BURTER              = egg("dmz_saga_burter_spawn_egg",              MainEntities.SAGA_BURTER,              12315391, 12400565);
    public static final RegistryObject<Item> EGG_SAGA_JEICE               = egg("dmz_saga_jeice_spawn_egg",               MainEntities.SAGA_JEICE,               15901542, 12432694);
    /**
     * Field names, ids and entity supplier names are all kept parallel, so a mismatch between them
     * is visible by reading across one line.
     */
    public static final RegistryObject<Item> EGG_SAGA_GINYU              = egg("dmz_saga_ginyu_spawn_egg",               MainEntities.SAGA_GINYU,              11267952, 8206334);
    public static final RegistryObject<Item> EGG_SAGA_GINYU_GOKU         = egg("dmz_saga_ginyu_goku_spawn_egg",          MainEntities.SAGA_GINYU_GOKU,         2401188, 15890807);
    public static final RegistryObject<Item> EGG_SAGA_NAIL               = egg("dmz_saga_nail_spawn_egg",                MainEntities.SAGA_NAIL,                15491940, 8239350);
    /**
     * Four freezer form entries and a base and fp entry follow; each is its own item, so removing
     * one only drops that id and its list entry.
     */
    public static final RegistryObject<Item> EGG_SAGA_FREEZER_FIRST      = egg("dmz_saga_freezer_first_spawn_egg",       MainEntities.SAGA_FREEZER_FIRST,      7765922, 16579775);
    public static final RegistryObject<Item> EGG_SAGA_FREEZER_SECOND     = egg("dmz_saga_freezer_second_spawn_egg",      MainEntities.SAGA_FREEZER_SECOND,     16023274, 15988989);
    public static final RegistryObject<Item> EGG_SAGA_FREEZER_THIRD      = egg("dmz_saga_freezer_third_spawn_egg",       MainEntities.SAGA_FREEZER_THIRD,      16021286, 16382206);
    public static final RegistryObject<Item> EGG_SAGA_FREEZER_BASE       = egg("dmz_saga_freezer_base_spawn_egg",        MainEntities.SAGA_FREEZER_BASE,       11365928, 3226300);
    public static final RegistryObject<Item> EGG_SAGA_FREEZER_FP         = egg("dmz_saga_freezer_fp_spawn_egg",          MainEntities.SAGA_FREEZER_FP,         3895152, 3290814);
    public static final RegistryObject<Item> EGG_SAGA_KID_GOHAN          = egg("dmz_saga_kid_gohan_spawn_egg",           MainEntities.SAGA_KID_GOHAN,          8201974, 3717693);
    public static final RegistryObject<Item> EGG_SAGA_KRILLIN            = egg("dmz_saga_krillin_spawn_egg",             MainEntities.SAGA_KRILLIN,            4154278, 11828983);
    public static final RegistryObject<Item> EGG_SAGA_TIEN_EARLY         = egg("dmz_saga_tien_early_spawn_egg",          MainEntities.SAGA_TIEN_EARLY,         16610619, 16120570);
    public static final RegistryObject<Item> EGG_SAGA_YAMCHA             = egg("dmz_saga_yamcha_spawn_egg",              MainEntities.SAGA_YAMCHA,             6455167, 15922430);
    public static final RegistryObject<Item> EGG_SAGA_GOKU_MID_BASE      = egg("dmz_saga_goku_mid_base_spawn_egg",       MainEntities.SAGA_GOKU_MID_BASE,      6398335, 3846962);
    public static final RegistryObject<Item> EGG_SAGA_GOKU_MID_SSJ       = egg("dmz_saga_goku_mid_ssj_spawn_egg",        MainEntities.SAGA_GOKU_MID_SSJ,       3154155, 11694193);
    public static final RegistryObject<Item> EGG_SAGA_MECHA_FRIEZA       = egg("dmz_saga_mecha_frieza_spawn_egg",        MainEntities.SAGA_MECHA_FRIEZA,       6322035, 3207358);
    public static final RegistryObject<Item> EGG_SAGA_KING_COLD           = egg("dmz_saga_king_cold_spawn_egg",           MainEntities.SAGA_KING_COLD,           16071610, 11909751);
    public static final RegistryObject<Item> EGG_SAGA_DRGERO              = egg("dmz_saga_drgero_spawn_egg",              MainEntities.SAGA_DRGERO,              2620533, 16269240);
    /**
     * Android entries run out of numeric order here (a19, a18, a17, a16) and later (a14, a15,
     * a13); ALL_EGGS follows this line order, not the numbers in the names.
     */
    public static final RegistryObject<Item> EGG_SAGA_A19                 = egg("dmz_saga_a19_spawn_egg",                 MainEntities.SAGA_A19,                 11236135, 7829174);
    public static final RegistryObject<Item> EGG_SAGA_A18                 = egg("dmz_saga_a18_spawn_egg",                 MainEntities.SAGA_A18,                 11927535, 7420863);
    public static final RegistryObject<Item> EGG_SAGA_A17                  = egg("dmz_saga_a17_spawn_egg",                 MainEntities.SAGA_A17,                  6580276, 7911664);
    public static final RegistryObject<Item> EGG_SAGA_A16                  = egg("dmz_saga_a16_spawn_egg",                 MainEntities.SAGA_A16,                  2957434, 12352112);
    public static final RegistryObject<Item> EGG_SAGA_CELL_IMPERFECT       = egg("dmz_saga_cell_imperfect_spawn_egg",       MainEntities.SAGA_CELL_IMPERFECT,       7487420, 16167999);
    /**
     * Worked colors: 3663267 is 0x37E5A3 (55, 229, 163) and 15892411 is 0xF27EBB (242, 126, 187).
     */
    public static final RegistryObject<Item> EGG_SAGA_PICCOLO_KAMI  = egg("dmz_saga_piccolo_kami_spawn_egg",  MainEntities.SAGA_PICCOLO_KAMI,  3663267, 15892411);
    public static final RegistryObject<Item> EGG_SAGA_CELL_SEMIPERFECT = egg("dmz_saga_cell_semiperfect_spawn_egg", MainEntities.SAGA_CELL_SEMIPERFECT, 16655019, 8240181);
    public static final RegistryObject<Item> EGG_SAGA_VEGETA_MID          = egg("dmz_saga_vegeta_mid_spawn_egg",          MainEntities.SAGA_VEGETA_MID,          3471329, 8010239);
    public static final RegistryObject<Item> EGG_SAGA_VEGETA_MID_SSJ      = egg("dmz_saga_vegeta_mid_ssj_spawn_egg",      MainEntities.SAGA_VEGETA_MID_SSJ,      15917859, 12318198);
    public static final RegistryObject<Item> EGG_SAGA_VEGETA_MID_SSG2     = egg("dmz_saga_vegeta_mid_ssg2_spawn_egg",     MainEntities.SAGA_VEGETA_MID_SSG2,     3352367, 8271422);
    /**
     * The future Trunks entries take ids long enough to be unaligned; only the string, not the
     * column, has to match the entity.
     */
    public static final RegistryObject<Item> EGG_SAGA_FUTURE_TRUNKS_KID_BASE = egg("dmz_saga_future_trunks_kid_base_spawn_egg", MainEntities.SAGA_FUTURE_TRUNKS_KID_BASE, 2192765, 16675578);
    public static final RegistryObject<Item> EGG_SAGA_FUTURE_TRUNKS_KID_SSJ  = egg("dmz_saga_future_trunks_kid_ssj_spawn_egg",  MainEntities.SAGA_FUTURE_TRUNKS_KID_SSJ,  15872955, 3404919);
    public static final RegistryObject<Item> EGG_SAGA_FUTURE_TRUNKS_BASE     = egg("dmz_saga_future_trunks_base_spawn_egg",      MainEntities.SAGA_FUTURE_TRUNKS_BASE,      4024929, 15743668);
    public static final RegistryObject<Item> EGG_SAGA_FUTURE_TRUNKS_SSJ      = egg("dmz_saga_future_trunks_ssj_spawn_egg",       MainEntities.SAGA_FUTURE_TRUNKS_SSJ,       6551534, 16185343);
    public static final RegistryObject<Item> EGG_SAGA_FUTURE_TRUNKS_SSG3     = egg("dmz_saga_future_trunks_ssg3_spawn_egg",      MainEntities.SAGA_FUTURE_TRUNKS_SSG3,      8121063, 12105653);
    public static final RegistryObject<Item> EGG_SAGA_CELL_PERFECT       = egg("dmz_saga_cell_perfect_spawn_egg",        MainEntities.SAGA_CELL_PERFECT,        16070119, 7862843);
    public static final RegistryObject<Item> EGG_SAGA_GOHAN_MID_BASE      = egg("dmz_saga_gohan_mid_base_spawn_egg",      MainEntities.SAGA_GOHAN_MID_BASE,      14808054, 12432311);
    public static final RegistryObject<Item> EGG_SAGA_GOHAN_MID_SSJ       = egg("dmz_saga_gohan_mid_ssj_spawn_egg",       MainEntities.SAGA_GOHAN_MID_SSJ,       2126712, 8270070);
    public static final RegistryObject<Item> EGG_SAGA_GOHAN_MID_SSJ2      = egg("dmz_saga_gohan_mid_ssj2_spawn_egg",      MainEntities.SAGA_GOHAN_MID_SSJ2,      10777338, 7551157);
    /**
     * Worked colors: 3172643 is 0x306923 (48, 105, 35) and 3158194 is 0x3030B2 (48, 48, 178); both
     * start with red byte 48.
     */
    public static final RegistryObject<Item> EGG_SAGA_FUTURE_GOHAN_BASE   = egg("dmz_saga_future_gohan_base_spawn_egg",   MainEntities.SAGA_FUTURE_GOHAN_BASE,   3172643, 3158194);
    public static final RegistryObject<Item> EGG_SAGA_FUTURE_GOHAN_SSJ    = egg("dmz_saga_future_gohan_ssj_spawn_egg",    MainEntities.SAGA_FUTURE_GOHAN_SSJ,    2733543, 3961723);
    public static final RegistryObject<Item> EGG_SAGA_CELL_SUPERPERFECT   = egg("dmz_saga_cell_superperfect_spawn_egg",   MainEntities.SAGA_CELL_SUPERPERFECT,   7370161, 15773947);
    public static final RegistryObject<Item> EGG_SAGA_CELL_JR             = egg("dmz_saga_cell_jr_spawn_egg",             MainEntities.SAGA_CELL_JR,             3385018, 16545597);
    /**
     * Goku end forms follow in order base, ssj, ssj2, ssj3, each a separate egg at consecutive
     * ALL_EGGS indexes 107 to 110.
     */
    public static final RegistryObject<Item> EGG_SAGA_GOKU_END_BASE       = egg("dmz_saga_goku_end_base_spawn_egg",       MainEntities.SAGA_GOKU_END_BASE,       7235193, 12385532);
    public static final RegistryObject<Item> EGG_SAGA_GOKU_END_SSJ        = egg("dmz_saga_goku_end_ssj_spawn_egg",        MainEntities.SAGA_GOKU_END_SSJ,        12313060, 7829427);
    public static final RegistryObject<Item> EGG_SAGA_GOKU_END_SSJ2       = egg("dmz_saga_goku_end_ssj2_spawn_egg",       MainEntities.SAGA_GOKU_END_SSJ2,       7940068, 11711039);
    public static final RegistryObject<Item> EGG_SAGA_GOKU_END_SSJ3       = egg("dmz_saga_goku_end_ssj3_spawn_egg",       MainEntities.SAGA_GOKU_END_SSJ3,       7749366, 15924349);
    public static final RegistryObject<Item> EGG_SAGA_VEGETA_END_BASE     = egg("dmz_saga_vegeta_end_base_spawn_egg",     MainEntities.SAGA_VEGETA_END_BASE,     16742891, 16514739);
    public static final RegistryObject<Item> EGG_SAGA_VEGETA_END_SSJ      = egg("dmz_saga_vegeta_end_ssj_spawn_egg",      MainEntities.SAGA_VEGETA_END_SSJ,      16006454, 15841402);
    public static final RegistryObject<Item> EGG_SAGA_VEGETA_END_SSJ2     = egg("dmz_saga_vegeta_end_ssj2_spawn_egg",     MainEntities.SAGA_VEGETA_END_SSJ2,     3765756, 12350203);
    public static final RegistryObject<Item> EGG_SAGA_VEGETA_MAJIN        = egg("dmz_saga_vegeta_majin_spawn_egg",        MainEntities.SAGA_VEGETA_MAJIN,        11367095, 12286709);
    public static final RegistryObject<Item> EGG_SAGA_GOHAN_END_BASE      = egg("dmz_saga_gohan_end_base_spawn_egg",      MainEntities.SAGA_GOHAN_END_BASE,      4059767, 8272884);
    public static final RegistryObject<Item> EGG_SAGA_GOHAN_END_SSJ       = egg("dmz_saga_gohan_end_ssj_spawn_egg",       MainEntities.SAGA_GOHAN_END_SSJ,       8170472, 16562487);
    public static final RegistryObject<Item> EGG_SAGA_GOHAN_END_SSJ2      = egg("dmz_saga_gohan_end_ssj2_spawn_egg",      MainEntities.SAGA_GOHAN_END_SSJ2,      10645374, 8205502);
    public static final RegistryObject<Item> EGG_SAGA_GOHAN_END_ULTIMATE  = egg("dmz_saga_gohan_end_ultimate_spawn_egg",  MainEntities.SAGA_GOHAN_END_ULTIMATE,  12151783, 8221431);
    /**
     * Goten, Trunks and Gotenks entries come in base and ssj pairs; each pair uses distinct ids
     * and entity suppliers.
     */
    public static final RegistryObject<Item> EGG_SAGA_GOTEN               = egg("dmz_saga_goten_spawn_egg",               MainEntities.SAGA_GOTEN,               11926245, 15956981);
    public static final RegistryObject<Item> EGG_SAGA_GOTEN_SSJ           = egg("dmz_saga_goten_ssj_spawn_egg",           MainEntities.SAGA_GOTEN_SSJ,           15640482, 15859007);
    public static final RegistryObject<Item> EGG_SAGA_KID_TRUNKS          = egg("dmz_saga_kid_trunks_spawn_egg",          MainEntities.SAGA_KID_TRUNKS,          12202173, 7435313);
    public static final RegistryObject<Item> EGG_SAGA_KID_TRUNKS_SSJ      = egg("dmz_saga_kid_trunks_ssj_spawn_egg",      MainEntities.SAGA_KID_TRUNKS_SSJ,      15464502, 12056496);
    public static final RegistryObject<Item> EGG_SAGA_GOTENKS             = egg("dmz_saga_gotenks_spawn_egg",             MainEntities.SAGA_GOTENKS,             3063019, 12074361);
    public static final RegistryObject<Item> EGG_SAGA_GOTENKS_SSJ         = egg("dmz_saga_gotenks_ssj_spawn_egg",         MainEntities.SAGA_GOTENKS_SSJ,         10674802, 11761076);
    public static final RegistryObject<Item> EGG_SAGA_GOTENKS_SSJ3        = egg("dmz_saga_gotenks_ssj3_spawn_egg",        MainEntities.SAGA_GOTENKS_SSJ3,        14694823, 7991411);
    public static final RegistryObject<Item> EGG_SAGA_SHIN                = egg("dmz_saga_shin_spawn_egg",                MainEntities.SAGA_SHIN,                15301306, 8123061);
    public static final RegistryObject<Item> EGG_SAGA_VIDEL               = egg("dmz_saga_videl_spawn_egg",               MainEntities.SAGA_VIDEL,               16317242, 3649974);
    public static final RegistryObject<Item> EGG_SAGA_BULMA               = egg("dmz_saga_bulma_spawn_egg",               MainEntities.SAGA_BULMA,               15939874, 12580402);
    public static final RegistryObject<Item> EGG_SAGA_KIBITO              = egg("dmz_saga_kibito_spawn_egg",              MainEntities.SAGA_KIBITO,              4043838, 16137080);
    public static final RegistryObject<Item> EGG_SAGA_SPOPOVITCH          = egg("dmz_saga_spopovitch_spawn_egg",          MainEntities.SAGA_SPOPOVITCH,          8267107, 16170106);
    public static final RegistryObject<Item> EGG_SAGA_PUIPUI              = egg("dmz_saga_puipui_spawn_egg",              MainEntities.SAGA_PUIPUI,              3924217, 11827185);
    public static final RegistryObject<Item> EGG_SAGA_YAKON               = egg("dmz_saga_yakon_spawn_egg",               MainEntities.SAGA_YAKON,               3637178, 7503551);
    public static final RegistryObject<Item> EGG_SAGA_DABURA              = egg("dmz_saga_dabura_spawn_egg",              MainEntities.SAGA_DABURA,              11559723, 15954102);
    public static final RegistryObject<Item> EGG_SAGA_BABIDI              = egg("dmz_saga_babidi_spawn_egg",              MainEntities.SAGA_BABIDI,              14761007, 3273336);
    public static final RegistryObject<Item> EGG_SAGA_BUU_FAT             = egg("dmz_saga_buu_fat_spawn_egg",             MainEntities.SAGA_BUU_FAT,             15362413, 15856818);
    public static final RegistryObject<Item> EGG_SAGA_EVILBUU             = egg("dmz_saga_evilbuu_spawn_egg",             MainEntities.SAGA_EVILBUU,             10763004, 8091765);
    /**
     * This entry sits in the saga block but both its id and its entity supplier,
     * MainEntities.MINI_BUU, lack the saga prefix; only the id string matters for registration.
     */
    public static final RegistryObject<Item> EGG_MINI_BUU           = egg("dmz_mini_buu_spawn_egg",            MainEntities.MINI_BUU,           16266272, 16511096);
    public static final RegistryObject<Item> EGG_SAGA_SUPERBUU      = egg("dmz_saga_superbuu_spawn_egg",       MainEntities.SAGA_SUPERBUU,      15858170, 11662259);
    /**
     * Three superbuu variants follow the base entry, each bound to its own entity supplier, so
     * spawning from one egg never yields another variant.
     */
    public static final RegistryObject<Item> EGG_SAGA_SUPERBUU_PICCOLO = egg("dmz_saga_superbuu_piccolo_spawn_egg", MainEntities.SAGA_SUPERBUU_PICCOLO, 10878643, 7699453);
    public static final RegistryObject<Item> EGG_SAGA_SUPERBUU_GOTENKS = egg("dmz_saga_superbuu_gotenks_spawn_egg", MainEntities.SAGA_SUPERBUU_GOTENKS, 3269425, 3961846);
    public static final RegistryObject<Item> EGG_SAGA_SUPERBUU_GOHAN  = egg("dmz_saga_superbuu_gohan_spawn_egg",  MainEntities.SAGA_SUPERBUU_GOHAN,  6828783, 3207221);
    public static final RegistryObject<Item> EGG_SAGA_KIDBUU                 = egg("dmz_saga_kidbuu_spawn_egg",                  MainEntities.SAGA_KIDBUU,                  6696251, 3734586);
    /**
     * Garlick jr and its transformed form are two separate eggs; the transformed id adds the
     * _transformed suffix to stay unique.
     */
    public static final RegistryObject<Item> EGG_SAGA_GARLICK_JR          = egg("dmz_saga_garlick_jr_spawn_egg",          MainEntities.SAGA_GARLICK_JR,          7568188, 3978998);
    public static final RegistryObject<Item> EGG_SAGA_GARLICK_JR_TRANSFORMED = egg("dmz_saga_garlick_jr_transformed_spawn_egg", MainEntities.SAGA_GARLICK_JR_TRANSFORMED, 15400811, 15988158);
    public static final RegistryObject<Item> EGG_SAGA_DR_WHEELO           = egg("dmz_saga_dr_wheelo_spawn_egg",           MainEntities.SAGA_DR_WHEELO,           16347391, 16511665);
    public static final RegistryObject<Item> EGG_SAGA_TURLES              = egg("dmz_saga_turles_spawn_egg",              MainEntities.SAGA_TURLES,              7143152, 7649725);
    public static final RegistryObject<Item> EGG_SAGA_SLUG_SOLDIER        = egg("dmz_saga_slug_soldier_spawn_egg",        MainEntities.SAGA_SLUG_SOLDIER,        12021167, 7421691);
    public static final RegistryObject<Item> EGG_SAGA_SLUG                = egg("dmz_saga_slug_spawn_egg",                MainEntities.SAGA_SLUG,                7187556, 3210104);
    public static final RegistryObject<Item> EGG_SAGA_SLUG_GIANT          = egg("dmz_saga_slug_giant_spawn_egg",          MainEntities.SAGA_SLUG_GIANT,          10641958, 3765492);
    public static final RegistryObject<Item> EGG_SAGA_SALZA               = egg("dmz_saga_salza_spawn_egg",               MainEntities.SAGA_SALZA,               3260272, 12202878);
    public static final RegistryObject<Item> EGG_SAGA_DORE                = egg("dmz_saga_dore_spawn_egg",                MainEntities.SAGA_DORE,                10665585, 12416316);
    public static final RegistryObject<Item> EGG_SAGA_NEIZ                = egg("dmz_saga_neiz_spawn_egg",                MainEntities.SAGA_NEIZ,                6781310, 12238514);
    /**
     * The cooler and metal cooler entries below include a core variant with its own id, making
     * five eggs in this run.
     */
    public static final RegistryObject<Item> EGG_SAGA_COOLER              = egg("dmz_saga_cooler_spawn_egg",              MainEntities.SAGA_COOLER,              8009399, 16430141);
    public static final RegistryObject<Item> EGG_SAGA_COOLER_5TA          = egg("dmz_saga_cooler_5ta_spawn_egg",          MainEntities.SAGA_COOLER_5TA,          4040681, 11549503);
    public static final RegistryObject<Item> EGG_SAGA_GETE_ROBOT          = egg("dmz_saga_gete_robot_spawn_egg",          MainEntities.SAGA_GETE_ROBOT,          8171950, 7534899);
    public static final RegistryObject<Item> EGG_SAGA_METAL_COOLER        = egg("dmz_saga_metal_cooler_spawn_egg",        MainEntities.SAGA_METAL_COOLER,        16168295, 12057978);
    public static final RegistryObject<Item> EGG_SAGA_METAL_COOLER_CORE   = egg("dmz_saga_metal_cooler_core_spawn_egg",   MainEntities.SAGA_METAL_COOLER_CORE,   11153574, 7697457);
    public static final RegistryObject<Item> EGG_SAGA_A14                  = egg("dmz_saga_a14_spawn_egg",                 MainEntities.SAGA_A14,                  16707170, 11927036);
    public static final RegistryObject<Item> EGG_SAGA_A15                  = egg("dmz_saga_a15_spawn_egg",                 MainEntities.SAGA_A15,                  7878143, 11726907);
    public static final RegistryObject<Item> EGG_SAGA_A13                  = egg("dmz_saga_a13_spawn_egg",                 MainEntities.SAGA_A13,                  3845093, 8287607);
    public static final RegistryObject<Item> EGG_SAGA_SUPER_A13            = egg("dmz_saga_super_a13_spawn_egg",           MainEntities.SAGA_SUPER_A13,            11759521, 15808255);
    public static final RegistryObject<Item> EGG_SAGA_PARAGUS             = egg("dmz_saga_paragus_spawn_egg",             MainEntities.SAGA_PARAGUS,             7956660, 16446193);
    /**
     * Broly forms are listed base, restricted ssj, ssj, lssj; each id appends the form to keep the
     * registry names distinct.
     */
    public static final RegistryObject<Item> EGG_SAGA_BROLY_BASE            = egg("dmz_saga_broly_base_spawn_egg",            MainEntities.SAGA_BROLY_BASE,            3435105, 3831988);
    public static final RegistryObject<Item> EGG_SAGA_BROLY_SSJ_RESTRICTED  = egg("dmz_saga_broly_ssj_restricted_spawn_egg",  MainEntities.SAGA_BROLY_SSJ_RESTRICTED,  15819178, 16495347);
    public static final RegistryObject<Item> EGG_SAGA_BROLY_SSJ             = egg("dmz_saga_broly_ssj_spawn_egg",             MainEntities.SAGA_BROLY_SSJ,             6430829, 11973680);
    public static final RegistryObject<Item> EGG_SAGA_BROLY_LSSJ           = egg("dmz_saga_broly_lssj_spawn_egg",           MainEntities.SAGA_BROLY_LSSJ,           3760806, 4092597);
    public static final RegistryObject<Item> EGG_SAGA_ZANGYA              = egg("dmz_saga_zangya_spawn_egg",              MainEntities.SAGA_ZANGYA,              7566324, 16185079);
    public static final RegistryObject<Item> EGG_SAGA_GOKUA               = egg("dmz_saga_gokua_spawn_egg",               MainEntities.SAGA_GOKUA,               10858859, 16218930);
    public static final RegistryObject<Item> EGG_SAGA_BIDO                = egg("dmz_saga_bido_spawn_egg",                MainEntities.SAGA_BIDO,                2962935, 3177083);
    public static final RegistryObject<Item> EGG_SAGA_BUJIN               = egg("dmz_saga_bujin_spawn_egg",               MainEntities.SAGA_BUJIN,               8234028, 16317304);
    public static final RegistryObject<Item> EGG_SAGA_BOJACK                = egg("dmz_saga_bojack_spawn_egg",             MainEntities.SAGA_BOJACK,                2750626, 11826097);
    public static final RegistryObject<Item> EGG_SAGA_BOJACK_FP            = egg("dmz_saga_bojack_fp_spawn_egg",            MainEntities.SAGA_BOJACK_FP,            15876070, 8238207);
    public static final RegistryObject<Item> EGG_SAGA_BIO_BROLY             = egg("dmz_saga_bio_broly_spawn_egg",           MainEntities.SAGA_BIO_BROLY,             3686379, 11677759);
    public static final RegistryObject<Item> EGG_SAGA_BIO_BROLY_GIANT      = egg("dmz_saga_bio_broly_giant_spawn_egg",     MainEntities.SAGA_BIO_BROLY_GIANT,      11825721, 7698676);
    public static final RegistryObject<Item> EGG_SAGA_PAIKUHAN              = egg("dmz_saga_paikuhan_spawn_egg",           MainEntities.SAGA_PAIKUHAN,              6845169, 7532789);
    public static final RegistryObject<Item> EGG_SAGA_JANEMBA_FAT           = egg("dmz_saga_janemba_fat_spawn_egg",         MainEntities.SAGA_JANEMBA_FAT,           11450541, 16072049);
    public static final RegistryObject<Item> EGG_SAGA_SUPER_JANEMBA          = egg("dmz_saga_super_janemba_spawn_egg",    MainEntities.SAGA_SUPER_JANEMBA,          12183099, 7566268);
    /**
     * Hirudegarn entries include two numbered incomplete stages whose ids end in _1 and _2 before
     * the spawn_egg suffix.
     */
    public static final RegistryObject<Item> EGG_SAGA_HIRUDEGARN             = egg("dmz_saga_hirudegarn_spawn_egg",            MainEntities.SAGA_HIRUDEGARN,            10859498, 11877175);
    public static final RegistryObject<Item> EGG_SAGA_HIRUDEGARN_INCOMPLETE_1 = egg("dmz_saga_hirudegarn_incomplete_1_spawn_egg", MainEntities.SAGA_HIRUDEGARN_INCOMPLETE_1, 2237870, 7631995);
    public static final RegistryObject<Item> EGG_SAGA_HIRUDEGARN_INCOMPLETE_2 = egg("dmz_saga_hirudegarn_incomplete_2_spawn_egg", MainEntities.SAGA_HIRUDEGARN_INCOMPLETE_2, 8121760, 15792059);
    public static final RegistryObject<Item> EGG_SAGA_SUPER_HIRUDEGARN     = egg("dmz_saga_super_hirudegarn_spawn_egg",    MainEntities.SAGA_SUPER_HIRUDEGARN,     11133168, 15954929);
    /**
     * Shadow dummy and quest npc close the MainEntities entries; quest npc is ALL_EGGS index 183.
     */
    public static final RegistryObject<Item> EGG_SHADOW_DUMMY              = egg("dmz_shadow_dummy_spawn_egg",                      MainEntities.SHADOW_DUMMY,                       11414579, 11631672);
    /**
     * After this line ALL_EGGS holds 184 entries, all bound to MainEntities suppliers.
     */
    public static final RegistryObject<Item> EGG_QUEST_NPC                 = egg("dmz_quest_npc_spawn_egg",                         MainEntities.QUEST_NPC,                          14839604, 12186814);

    //noeabosses mobs -----------------------------------------------------------------
    public static final RegistryObject<Item> EGG_BEERUS_BOSS       = egg("beerus_boss_spawn_egg",       DivineEntities.BEERUS_BOSS, 8276648, 14201434);
    /**
     * DivineEntities and NoeaEntities are used without an import, so they live in this same
     * package. Worked colors: 9300735 is 0x8DEAFF (141, 234, 255) and 12077909 is 0xB84B55 (184,
     * 75, 85).
     */
    public static final RegistryObject<Item> EGG_WHIS_BOSS         = egg("whis_boss_spawn_egg",         DivineEntities.WHIS_BOSS,   9300735, 12077909);
    /**
     * These ids carry no dmz_ prefix; they still share the noeabosses namespace, so they must not
     * repeat any id above. ALL_EGGS index 186.
     */
    public static final RegistryObject<Item> EGG_FUSION_EXPERT_BULMA = egg("fusion_expert_bulma_spawn_egg", NoeaEntities.FUSION_EXPERT_BULMA, 3591144, 15910748);
    /**
     * Last egg, ALL_EGGS index 187, giving a final list size of 188. Worked colors: 3480076 is
     * 0x351A0C (53, 26, 12) and 2666436 is 0x28AFC4 (40, 175, 196).
     */
    public static final RegistryObject<Item> EGG_FORM_DESIGNER     = egg("form_designer_spawn_egg",     NoeaEntities.FORM_DESIGNER, 3480076, 2666436);
}
