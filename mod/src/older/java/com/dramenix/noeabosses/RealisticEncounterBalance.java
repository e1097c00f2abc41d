/*
 * Computes multipliers for an enemy's health, melee damage or ki damage so that listed entities
 * match the strength of a reference story boss. factor maps the enemy's registry id and stored
 * quest key through benchmark to a Reference, then multiplies the reference stat by the
 * reference's own authored factor, the difficulty and the party scale, and divides by the enemy's
 * current stat. Enemies without a benchmark, with NoeaDeepSpacePower, or with a baseline not above
 * zero get authoredFactor, which combines RealisticStoryBalance factors with V1Config realism
 * values. Party scale comes from persistent data, and transferPartyScale caches it per stat when
 * one entity replaces another.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.registries.ForgeRegistries;

public final class RealisticEncounterBalance {
    public enum Stat { HEALTH, MELEE, KI }
    /**
     * The hp, melee and ki fields are fallbacks, used when the quest is not loaded or no matching
     * kill objective gives a finite value above zero.
     */
    private record Reference(String quest, String entity, double hp, double melee, double ki) {
        double value(Stat stat) {
            // Saibamen ki is fixed at 20 without consulting the quest, and factor also drops
            // difficulty and party for this case.
            if (entity.equals("#dragonminez:saibamen") && stat == Stat.KI) {
                return 20.0D;
            }
            Quest loaded = QuestRegistry.getQuest(quest);
            if (loaded != null) {
                for (QuestObjective objective : loaded.getObjectives()) {
                    // The first matching kill objective with a finite positive value decides the
                    // result; a zero or infinite value moves on to later objectives and then to
                    // the fallback.
                    if (objective instanceof KillObjective kill && kill.getEntityId().equals(entity)) {
                        double value = stat == Stat.HEALTH ? loaded.getScaledKillHealth(kill, 1) : stat == Stat.MELEE ? loaded.getScaledKillMeleeDamage(kill, 1) : loaded.getScaledKillKiDamage(kill, 1);
                        if (Double.isFinite(value) && value > 0.0D) {
                            return value;
                        }
                    }
                }
            }
            return switch (stat) { case HEALTH -> hp; case MELEE -> melee; case KI -> ki; };
        }
    }
    /**
     * Ids starting with # are kept as given and the others get the dragonminez: prefix, so
     * saga_nappa becomes dragonminez:saga_nappa.
     */
    private static Reference ref(String quest, String entity, double hp, double melee, double ki) { return new Reference(quest, entity.startsWith("#") ? entity : "dragonminez:" + entity, hp, melee, ki); }
    private static final Reference SAIBAMAN = ref("saiyan_saga:3", "#dragonminez:saibamen", 520, 33, 46);
    private static final Reference NAPPA = ref("saiyan_saga:4", "saga_nappa", 975, 59, 91);
    private static final Reference VEGETA = ref("saiyan_saga:5", "saga_vegeta", 1560, 91, 137);
    private static final Reference ZARBON = ref("frieza_saga:5", "saga_zarbon", 3757, 211, 262);
    private static final Reference RECOOME = ref("frieza_saga:8", "saga_recoome", 4862, 265, 238);
    private static final Reference GINYU = ref("frieza_saga:10", "saga_ginyu", 7072, 376, 333);
    private static final Reference FIRST_FRIEZA = ref("frieza_saga:12", "saga_frieza_first", 9282, 464, 428);
    private static final Reference FINAL_FRIEZA = ref("frieza_saga:14", "saga_frieza_base", 30940, 1437, 1250);
    private static final Reference FULL_FRIEZA = ref("frieza_saga:15", "saga_frieza_fp", 37570, 1768, 1499);
    private static final Reference MECHA_FRIEZA = ref("android_saga:1", "saga_mecha_frieza", 59500, 2400, 2210);
    private static final Reference A18 = ref("android_saga:8", "saga_a18", 105000, 4200, 3740);
    private static final Reference A17 = ref("android_saga:9", "saga_a17", 122500, 5100, 5440);
    private static final Reference IMPERFECT = ref("android_saga:10", "saga_cell_imperfect", 108500, 4350, 3910);
    private static final Reference SEMIPERFECT = ref("android_saga:11", "saga_cell_semiperfect", 147000, 5700, 5270);
    private static final Reference PERFECT = ref("android_saga:13", "saga_cell_perfect", 217000, 8700, 7990);
    private static final Reference SUPER_PERFECT = ref("android_saga:15", "saga_cell_superperfect", 287000, 11700, 10540);
    private static final Reference FAT_BUU = ref("buu_saga:14", "saga_buufat", 343000, 14400, 12920);
    private static final Reference KID_BUU = ref("buu_saga:34", "saga_kidbuu", 770000, 32400, 29240);
    private static final Reference BUUTENKS = ref("buu_saga:26", "saga_superbuu_gotenks", 560000, 23400, 21250);
    /**
     * Any id not listed returns null, which sends factor to authoredFactor. The saga_drgero and
     * saga_a19 ids benchmark against FINAL_FRIEZA only with an empty or android_saga quest, and
     * saga_metal_cooler uses FIRST_FRIEZA only under movies_saga:1801.
     */
    private static Reference benchmark(String id, String quest) {
        return switch (id) {
            case "dragonminez:saga_drgero", "dragonminez:saga_a19" -> quest.isEmpty() || quest.startsWith("android_saga:") ? FINAL_FRIEZA : null;
            case "dragonminez:saga_garlick_jr", "dragonminez:saga_garlick_jr_transformed" -> SAIBAMAN;
            case "dragonminez:saga_dr_wheelo" -> NAPPA;
            case "dragonminez:saga_turles", "dragonminez:saga_paragus" -> VEGETA;
            case "dragonminez:saga_slug", "dragonminez:saga_slug_giant" -> ZARBON;
            case "dragonminez:saga_neiz", "dragonminez:saga_dore" -> RECOOME;
            case "dragonminez:saga_salza" -> GINYU;
            case "dragonminez:saga_cooler" -> FINAL_FRIEZA;
            case "dragonminez:saga_cooler_5ta" -> FULL_FRIEZA;
            case "dragonminez:saga_metal_cooler" -> "movies_saga:1801".equals(quest) ? FIRST_FRIEZA : MECHA_FRIEZA;
            case "dragonminez:saga_metal_cooler_core", "dragonminez:saga_a15", "dragonminez:saga_a14", "dragonminez:saga_broly_base", "dragonminez:saga_broly_ssj", "dragonminez:saga_broly_ssj_restricted" -> A18;
            case "dragonminez:saga_a13" -> A17;
            case "dragonminez:saga_super_a13" -> IMPERFECT;
            case "dragonminez:saga_broly_lssj", "dragonminez:saga_bojack_fp" -> PERFECT;
            case "dragonminez:saga_bojack", "dragonminez:saga_bujin", "dragonminez:saga_bido", "dragonminez:saga_zangya", "dragonminez:saga_gokua", "dragonminez:saga_cell_jr" -> SEMIPERFECT;
            case "dragonminez:saga_bio_broly", "dragonminez:saga_bio_broly_giant", "dragonminez:saga_paikuhan" -> SUPER_PERFECT;
            case "dragonminez:saga_janemba_fat", "dragonminez:saga_hirudegarn_incomplete1", "dragonminez:saga_hirudegarn_incomplete2" -> FAT_BUU;
            case "dragonminez:saga_super_janemba" -> KID_BUU;
            case "dragonminez:saga_hirudegarn", "dragonminez:saga_super_hirudegarn" -> BUUTENKS;
            default -> null;
        };
    }
    /**
     * Example: saga_dr_wheelo maps to NAPPA; if the quest is not loaded, health is the fallback
     * 975. With authored factor 1, difficulty 1, party 1 and a max health of 500, the result is
     * 975 / 500 = 1.95.
     */
    public static double factor(LivingEntity enemy, Stat stat) {
        // Entity types without a registry key get a neutral 1.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(enemy.m_6095_()); if (key == null) return 1.0D;
        String id = key.toString();
        String quest = enemy.getPersistentData().m_128461_("dmz_quest_key");
        // Enemies tagged NoeaDeepSpacePower skip the benchmark and take only their authored
        // factor.
        Reference reference = enemy.getPersistentData().m_128441_("NoeaDeepSpacePower") ? null : benchmark(id, quest);
        if (reference == null) return authoredFactor(id, quest, stat);
        double baseline = switch (stat) {
            case HEALTH -> enemy.m_21172_(Attributes.f_22276_);
            case MELEE -> enemy.m_21172_(Attributes.f_22281_);
            case KI -> enemy instanceof DBSagasEntity saga ? saga.getKiBlastDamage() : 0.0D;
        };
        // The negated comparison also sends a NaN baseline to authoredFactor, so the division
        // below never uses zero, a negative value or NaN.
        if (!(baseline > 0.0D)) return authoredFactor(id, quest, stat);
        Difficulty difficulty = Difficulty.fromName(enemy.getPersistentData().m_128461_("dmz_difficulty"));
        double difficultyScale = stat == Stat.HEALTH ? difficulty.hpMultiplier() : difficulty.damageMultiplier();
        double party = partyScale(enemy, stat);
        // This matches the fixed saibamen ki of 20 in Reference.value, so that damage does not
        // grow with difficulty or party size.
        if (reference == SAIBAMAN && stat == Stat.KI) { difficultyScale = 1.0D; party = 1.0D; }
        // authoredFactor gets the reference's id and quest, not the enemy's, so the enemy takes on
        // the reference boss's tuning as well as its stats.
        return reference.value(stat) * authoredFactor(reference.entity, reference.quest, stat) * difficultyScale * party / baseline;
    }
    /**
     * Returns 1 for ids that RealisticStoryBalance.isStoryEnemy rejects. Otherwise the per-enemy
     * health or damage factor is multiplied by the matching V1Config realism value. The tag-style
     * saibamen id is mapped to dragonminez:saga_saibaman first so it can be looked up as a single
     * enemy.
     */
    private static double authoredFactor(String id, String quest, Stat stat) {
        boolean health = stat == Stat.HEALTH;
        if (id.equals("#dragonminez:saibamen")) id = "dragonminez:saga_saibaman";
        if (!RealisticStoryBalance.isStoryEnemy(id)) return 1.0D;
        double factor = (health ? RealisticStoryBalance.enemyFactor(id) : RealisticStoryBalance.enemyDamageFactor(id)) * (double) V1Config.value(health ? V1Config.REALISM_STORY_HP : V1Config.REALISM_STORY_DAMAGE);
        // An enemy counts as android-arc when its quest starts with android_saga:, or, with no
        // quest, when its id is one of the listed ids or begins with dragonminez:saga_cell_.
        boolean cell = quest.startsWith("android_saga:") || quest.isEmpty() && (id.equals("dragonminez:saga_king_cold") || id.equals("dragonminez:saga_mecha_frieza") || id.equals("dragonminez:saga_a17") || id.equals("dragonminez:saga_a18") || id.startsWith("dragonminez:saga_cell_"));
        // For these enemies damage is halved for all but saga_cell_superperfect, and health is
        // halved only for saga_king_cold. Example: saga_a18 in android_saga:8 keeps its health
        // factor but gets half its damage factor.
        if (cell && !id.equals("dragonminez:saga_cell_superperfect") && (!health || id.equals("dragonminez:saga_king_cold"))) factor *= 0.5D;
        return factor;
    }
    private static String partyTag(Stat stat) {
        return "NoeaRealismParty" + stat.name();
    }
    /**
     * A cached per-stat tag takes priority. Otherwise the stored dmz_quest_hp, dmz_quest_melee or
     * dmz_quest_ki is divided by the quest's value for the current kill objective, with a floor of
     * 1. Example: stored 1950 over 975 gives 2, and stored 800 gives max(1, 0.82) = 1. A missing
     * quest, an out-of-range index, a non-kill objective or a missing tag gives 1.
     */
    private static double partyScale(LivingEntity enemy, Stat stat) {
        CompoundTag data = enemy.getPersistentData();
        if (data.m_128441_(partyTag(stat))) {
            return data.m_128459_(partyTag(stat));
        }
        Quest quest = QuestRegistry.getQuest(data.m_128461_("dmz_quest_key"));
        int index = data.m_128451_("dmz_quest_objective_index");
        if (quest != null && index >= 0 && index < quest.getObjectives().size()
                && quest.getObjectives().get(index) instanceof KillObjective kill) {
            double authored = stat == Stat.HEALTH ? quest.getScaledKillHealth(kill, 1)
                    : stat == Stat.MELEE ? quest.getScaledKillMeleeDamage(kill, 1) : quest.getScaledKillKiDamage(kill, 1);
            String tag = stat == Stat.HEALTH ? "dmz_quest_hp" : stat == Stat.MELEE ? "dmz_quest_melee" : "dmz_quest_ki";
            if (authored > 0.0D && data.m_128441_(tag)) {
                return Math.max(1.0D, data.m_128459_(tag) / authored);
            }
        }
        return 1.0D;
    }
    /**
     * Writes all three stats' party scales onto the replacement as cached tags, so its later
     * partyScale calls return them directly without a quest lookup. Nothing is copied when the old
     * entity has no dmz_quest_key.
     */
    public static void transferPartyScale(LivingEntity before, LivingEntity after) {
        if (!before.getPersistentData().m_128441_("dmz_quest_key")) {
            return;
        }
        for (Stat stat : Stat.values()) {
            after.getPersistentData().m_128347_(partyTag(stat), partyScale(before, stat));
        }
    }
    private RealisticEncounterBalance() {}
}
