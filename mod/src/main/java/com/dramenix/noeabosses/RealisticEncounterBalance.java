/*
 * Computes a multiplier for an enemy's health, melee damage or ki damage so that listed entities
 * match the stats of a chosen story kill objective. factor maps the entity's registry id and quest
 * key to a benchmark Reference. It reads that quest's kill stat at scale 1 and multiplies it by
 * the benchmark's own authoredFactor, the difficulty multiplier and a party scale, then divides by
 * the enemy's own value. When there is no benchmark, or the values cannot be used, it falls back
 * to authoredFactor for the enemy itself. Party scale comes from dmz_quest_* tags in persistent
 * data and is cached under NoeaRealismParty tags by transferPartyScale when one entity replaces
 * another.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestObjective;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.objectives.KillObjective;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.registries.ForgeRegistries;

public final class RealisticEncounterBalance {
    public enum Stat { HEALTH, MELEE, KI }
    /**
     * Pairs a quest key with a kill-objective entity id; value returns NaN when the quest is
     * missing or no matching objective gives a finite positive stat, and callers treat NaN as
     * meaning there is no reference.
     */
    private record Reference(String quest, String entity) {
        double value(Stat stat) {
            Quest loaded = QuestRegistry.getQuest(quest);
            // A matching objective whose scaled value is zero or not finite does not end the
            // search, so a later objective for the same entity can still supply the value.
            if (loaded != null) for (QuestObjective o : loaded.getObjectives()) if (o instanceof KillObjective k && k.getEntityId().equals(entity)) {
                // Saibamen ki uses a fixed reference value.
                if (entity.equals("#dragonminez:saibamen") && stat == Stat.KI) return 20.0D;
                double value = switch (stat) { case HEALTH -> loaded.getScaledKillHealth(k, 1);
                    case MELEE -> loaded.getScaledKillMeleeDamage(k, 1); case KI -> loaded.getScaledKillKiDamage(k, 1); };
                if (Double.isFinite(value) && value > 0.0D) return value;
            }
            return Double.NaN;
        }
    }
    /**
     * Adds the dragonminez: prefix unless the id is a tag starting with '#': "saga_nappa" becomes
     * "dragonminez:saga_nappa", while "#dragonminez:saibamen" stays as it is.
     */
    private static Reference ref(String quest, String entity) { return new Reference(quest, entity.startsWith("#") ? entity : "dragonminez:" + entity); }
    /**
     * benchmark returns these exact instances, which lets factor test for SAIBAMAN with == rather
     * than equals.
     */
    private static final Reference SAIBAMAN = ref("saiyan_saga:8", "#dragonminez:saibamen");
    private static final Reference NAPPA = ref("saiyan_saga:9", "saga_nappa");
    private static final Reference VEGETA = ref("saiyan_saga:11", "saga_vegeta");
    private static final Reference ZARBON = ref("frieza_saga:5", "saga_zarbon");
    private static final Reference RECOOME = ref("frieza_saga:8", "saga_recoome");
    private static final Reference GINYU = ref("frieza_saga:10", "saga_ginyu");
    private static final Reference FIRST_FRIEZA = ref("frieza_saga:12", "saga_frieza_first");
    private static final Reference FINAL_FRIEZA = ref("frieza_saga:14", "saga_frieza_base");
    private static final Reference FULL_FRIEZA = ref("frieza_saga:15", "saga_frieza_fp");
    private static final Reference MECHA_FRIEZA = ref("android_saga:1", "saga_mecha_frieza");
    private static final Reference A18 = ref("android_saga:8", "saga_a18");
    private static final Reference A17 = ref("android_saga:9", "saga_a17");
    private static final Reference IMPERFECT = ref("android_saga:10", "saga_cell_imperfect");
    private static final Reference SEMIPERFECT = ref("android_saga:11", "saga_cell_semiperfect");
    private static final Reference PERFECT = ref("android_saga:13", "saga_cell_perfect");
    private static final Reference SUPER_PERFECT = ref("android_saga:15", "saga_cell_superperfect");
    private static final Reference FAT_BUU = ref("buu_saga:14", "saga_buufat");
    private static final Reference KID_BUU = ref("buu_saga:34", "saga_kidbuu");
    private static final Reference BUUTENKS = ref("buu_saga:26", "saga_superbuu_gotenks");

    /**
     * Returns null when the entity has no benchmark, and factor then falls back to the enemy's own
     * authoredFactor.
     */
    private static Reference benchmark(String id, String quest) {
        return switch (id) {
            case "dragonminez:saga_garlick_jr", "dragonminez:saga_garlick_jr_transformed" -> SAIBAMAN;
            case "dragonminez:saga_dr_wheelo" -> NAPPA;
            case "dragonminez:saga_turles", "dragonminez:saga_paragus" -> VEGETA;
            case "dragonminez:saga_slug", "dragonminez:saga_slug_giant" -> ZARBON;
            case "dragonminez:saga_neiz", "dragonminez:saga_dore" -> RECOOME;
            case "dragonminez:saga_salza" -> GINYU;
            // Dr. Gero and A19 are benchmarked only outside other sagas: with an empty quest or an
            // android_saga quest they use FINAL_FRIEZA, and any other quest gives null.
            case "dragonminez:saga_drgero", "dragonminez:saga_a19" -> quest.isEmpty()
                    || quest.startsWith("android_saga:") ? FINAL_FRIEZA : null;
            case "dragonminez:saga_cooler" -> FINAL_FRIEZA;
            case "dragonminez:saga_cooler_5ta" -> FULL_FRIEZA;
            // Metal Cooler uses the weaker FIRST_FRIEZA only in the one movie quest named here and
            // MECHA_FRIEZA everywhere else.
            case "dragonminez:saga_metal_cooler" -> "movies_saga:1801".equals(quest)
                    ? FIRST_FRIEZA : MECHA_FRIEZA;
            case "dragonminez:saga_metal_cooler_core",
                 "dragonminez:saga_a15", "dragonminez:saga_a14",
                 "dragonminez:saga_broly_base", "dragonminez:saga_broly_ssj",
                 "dragonminez:saga_broly_ssj_restricted" -> A18;
            case "dragonminez:saga_a13" -> A17;
            case "dragonminez:saga_super_a13" -> IMPERFECT;
            case "dragonminez:saga_cell_jr" -> SEMIPERFECT;
            case "dragonminez:saga_broly_lssj", "dragonminez:saga_bojack_fp" -> PERFECT;
            case "dragonminez:saga_bio_broly", "dragonminez:saga_bio_broly_giant",
                 "dragonminez:saga_paikuhan" -> SUPER_PERFECT;
            case "dragonminez:saga_bojack", "dragonminez:saga_bido", "dragonminez:saga_zangya",
                 "dragonminez:saga_bujin", "dragonminez:saga_gokua" -> SEMIPERFECT;
            case "dragonminez:saga_janemba_fat", "dragonminez:saga_hirudegarn_incomplete1",
                 "dragonminez:saga_hirudegarn_incomplete2" -> FAT_BUU;
            case "dragonminez:saga_super_janemba" -> KID_BUU;
            case "dragonminez:saga_hirudegarn", "dragonminez:saga_super_hirudegarn" -> BUUTENKS;
            default -> null;
        };
    }

    /**
     * For example, a reference health of 1000, a reference authoredFactor of 2, a difficulty hp
     * multiplier of 1.5 and a party scale of 1 give a target of 3000; with the enemy's own value
     * at 500 the factor is 6, and roamers then also multiply by NoeaStoryScale.
     */
    public static double factor(LivingEntity enemy, Stat stat) {
        var key = ForgeRegistries.ENTITY_TYPES.getKey(enemy.m_6095_());
        // An entity type with no registry key gets a neutral factor of 1.
        if (key == null) return 1D;
        String id = key.toString();
        String quest = enemy.getPersistentData().m_128461_("dmz_quest_key");
        // Roamers are balanced against their stored story quest rather than the dmz quest key.
        if (StoryRoamingService.isRoamer(enemy))
            quest = enemy.getPersistentData().m_128461_("NoeaStoryQuest");
        // Deep-space enemies skip the benchmark references.
        Reference of = enemy.getPersistentData().m_128441_("NoeaDeepSpacePower") ? null : benchmark(id, quest);
        if (of == null) return authoredFactor(id, quest, stat);
        double authored = switch (stat) { case HEALTH -> enemy.m_21172_(Attributes.f_22276_);
            case MELEE -> enemy.m_21172_(Attributes.f_22281_);
            // Only DBSagasEntity has a ki value here; any other enemy reads 0 and falls back on
            // the next check.
            case KI -> enemy instanceof DBSagasEntity saga ? saga.getKiBlastDamage() : 0D; };
        // Written as !(authored > 0) so that NaN falls back as well as zero and negative values.
        if (!(authored > 0)) return authoredFactor(id, quest, stat);
        Difficulty mode = Difficulty.fromName(enemy.getPersistentData().m_128461_("dmz_difficulty"));
        // Health uses the difficulty's hp multiplier, while melee and ki both use its damage
        // multiplier.
        double difficulty = stat == Stat.HEALTH ? mode.hpMultiplier() : mode.damageMultiplier();
        double people = partyScale(enemy, stat);
        if (of == SAIBAMAN && stat == Stat.KI) {
            // Saibamen ki ignores difficulty and party scaling.
            difficulty = 1D;
            people = 1D;
        }
        double reference = of.value(stat);
        if (!Double.isFinite(reference) || reference <= 0D) return authoredFactor(id, quest, stat);
        // authoredFactor is applied to the benchmark's own entity and quest, not the enemy's, so
        // the enemy takes on the benchmark's tuned strength.
        double target = reference * authoredFactor(of.entity(), of.quest(), stat)
                * difficulty * people;
        double byAnchor = target / authored;
        return byAnchor * (StoryRoamingService.isRoamer(enemy)
                ? enemy.getPersistentData().m_128459_("NoeaStoryScale") : 1D);
    }

    /**
     * Returns 1 for ids that RealisticStoryBalance does not treat as story enemies; otherwise it
     * combines the story factor for the stat with its configured realism value.
     */
    private static double authoredFactor(String id, String quest, Stat stat) {
        boolean health = stat == Stat.HEALTH;
        // The Saibamen tag uses the Saibaman story balance.
        if (id.equals("#dragonminez:saibamen")) id = "dragonminez:saga_saibaman";
        if (!RealisticStoryBalance.isStoryEnemy(id)) return 1D;
        double factor = (health ? RealisticStoryBalance.enemyFactor(id)
                : RealisticStoryBalance.enemyDamageFactor(id))
                * V1Config.value(health ? V1Config.REALISM_STORY_HP : V1Config.REALISM_STORY_DAMAGE);
        // Android-saga enemies deal half damage; King Cold is halved entirely. Super Perfect Cell is exempt.
        boolean cell = quest.startsWith("android_saga:") || quest.isEmpty() && (id.equals("dragonminez:saga_king_cold") || id.equals("dragonminez:saga_mecha_frieza")
                || id.equals("dragonminez:saga_a17") || id.equals("dragonminez:saga_a18") || id.startsWith("dragonminez:saga_cell_"));
        // For example, in an android_saga quest, King Cold's health and Perfect Cell's melee are
        // halved, Perfect Cell's health is not, and Super Perfect Cell is never halved.
        if (cell && !id.equals("dragonminez:saga_cell_superperfect") && (!health || id.equals("dragonminez:saga_king_cold"))) factor *= 0.5D;
        return factor;
    }

    /**
     * For example, KI gives "NoeaRealismPartyKI", one cached scale per stat.
     */
    private static String partyTag(Stat stat) { return "NoeaRealismParty" + stat.name(); }

    /**
     * A cached tag wins; otherwise the scale is the stored quest stat divided by the objective's
     * scale-1 value, with a floor of 1, so a stored hp of 3000 against 1000 gives 3 and 800
     * against 1000 gives 1.
     */
    private static double partyScale(LivingEntity enemy, Stat stat) {
        CompoundTag tag = enemy.getPersistentData();
        if (tag.m_128441_(partyTag(stat))) return tag.m_128459_(partyTag(stat));
        Quest quest = QuestRegistry.getQuest(tag.m_128461_("dmz_quest_key"));
        int objective = tag.m_128451_("dmz_quest_objective_index");
        // A missing quest, an index out of range or an objective that is not a kill objective
        // gives 1.
        if (quest == null || objective < 0 || objective >= quest.getObjectives().size()
                || !(quest.getObjectives().get(objective) instanceof KillObjective kill)) return 1D;
        double authored = switch (stat) { case HEALTH -> quest.getScaledKillHealth(kill, 1);
            case MELEE -> quest.getScaledKillMeleeDamage(kill, 1); case KI -> quest.getScaledKillKiDamage(kill, 1); };
        String key = switch (stat) { case HEALTH -> "dmz_quest_hp"; case MELEE -> "dmz_quest_melee"; case KI -> "dmz_quest_ki"; };
        return authored > 0D && tag.m_128441_(key) ? Math.max(1D, tag.m_128459_(key) / authored) : 1D;
    }

    /**
     * Copies all three scales into cached tags on the new entity, so its partyScale no longer
     * depends on quest tags it may not carry; this happens only when the old entity had a quest
     * key.
     */
    public static void transferPartyScale(LivingEntity before, LivingEntity after) {
        if (!before.getPersistentData().m_128441_("dmz_quest_key")) return;
        for (Stat stat : Stat.values()) after.getPersistentData().m_128347_(partyTag(stat), partyScale(before, stat));
    }
    private RealisticEncounterBalance() {}
}
