/*
 * Derives a clash tier from 0 to 3 for an entity from an explicit tag, authored fighter ids, its
 * active forms, or its type and names. strongest takes the highest of the two entities' own tiers
 * and the power-based tier from FlowClashPowerPolicy. Name matching lowercases the text, strips
 * underscores, hyphens and spaces, and then looks for marker substrings, so the result depends on
 * wording.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

final class FlowClashTierPolicy {
    /**
     * The codes rise with strength, so Math.max picks the stronger tier and clamp keeps any value
     * within 0 to 3.
     */
    static final int NORMAL = 0;
    static final int SUPER_SAIYAN = 1;
    static final int SUPER_SAIYAN_THREE_PLUS = 2;
    static final int BLUE_OR_LEGENDARY = 3;

    private FlowClashTierPolicy() {
    }

    /**
     * The tier here can only rise: a high combined power lifts two plainly named fighters, and a
     * named form lifts a low power total.
     */
    static int strongest(LivingEntity first, LivingEntity second) {
        int powerTier = FlowClashPowerPolicy.tier(first, second);
        return Math.max(powerTier, Math.max(resolve(first), resolve(second)));
    }

    /**
     * Stops at the first source that gives a positive tier. Only the explicit NoeaFlowClashTier
     * key is returned as it stands, after clamping, even when it is 0.
     */
    static int resolve(LivingEntity entity) {
        if (entity == null) {
            return NORMAL;
        }
        if (entity.getPersistentData().m_128441_("NoeaFlowClashTier")) {
            return clamp(entity.getPersistentData().m_128451_("NoeaFlowClashTier"));
        }

        int authored = tierFromNames(entity.getPersistentData().m_128461_("NoeaSparFighter")
                + " " + entity.getPersistentData().m_128461_("NoeaTopFighter"));
        if (authored > 0) {
            return authored;
        }

        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, entity).orElse(null);
        if (stats != null && stats.getCharacter() != null) {
            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            String names = normalize(character.getActiveFormGroup()) + " "
                    + normalize(character.getActiveForm()) + " "
                    + normalize(character.getActiveStackFormGroup()) + " "
                    + normalize(character.getActiveStackForm());
            int tier = tierFromNames(names);
            tier = Math.max(tier, tierFromData(character.getActiveFormData()));
            tier = Math.max(tier, tierFromData(character.getActiveStackFormData()));
            if (tier > 0) {
                return tier;
            }
        }

        // As a last resort, the registry namespace and path, the Java class name, the saga model
        // and aura names and any custom name are all matched together.
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        String names = key == null ? entity.getClass().getSimpleName()
                : key.m_135827_() + " " + key.m_135815_() + " " + entity.getClass().getSimpleName();
        boolean transforming = false;
        if (entity instanceof DBSagasEntity saga) {
            names += " " + saga.getGeckolibModelName() + " " + saga.getAuraType();
            transforming = saga.isTransforming();
        }
        if (entity.m_8077_()) {
            names += " " + entity.m_7770_().getString();
        }
        int entityTier = tierFromNames(normalize(names));
        // A transforming saga entity counts as at least SUPER_SAIYAN even when no name matches.
        return transforming ? Math.max(1, entityTier) : entityTier;
    }

    /**
     * Checks run from the highest tier down, because "ssj" also occurs inside "ssj3" and "ssj4".
     * For example, "Super_Saiyan-3" normalizes to "supersaiyan3" and gives
     * SUPER_SAIYAN_THREE_PLUS. A marker matches anywhere in the text.
     */
    static int tierFromNames(String value) {
        String name = normalize(value);
        if (containsAny(name, "supersaiyanblue", "ssblue", "ssjb", "blueevolved", "legendary",
                "lssj", "ultrainstinct", "ultraego", "beast", "rose", "ssj4",
                "supersaiyan4", "limitbreaker")) {
            return BLUE_OR_LEGENDARY;
        }
        if (containsAny(name, "ssj3", "supersaiyan3", "supersaiyanthree")) {
            return SUPER_SAIYAN_THREE_PLUS;
        }
        if (containsAny(name, "ssj", "supersaiyan", "superforms")) {
            return SUPER_SAIYAN;
        }
        return NORMAL;
    }

    /**
     * Matches over the fighter's id, name, style and entity type joined by spaces, which normalize
     * then removes.
     */
    static int tierFromFighter(SparringRoster.Fighter fighter) {
        if (fighter == null) {
            return NORMAL;
        }
        return tierFromNames(fighter.id() + " " + fighter.name() + " "
                + fighter.style() + " " + fighter.entityType());
    }

    /**
     * A name match wins over the flags, and the lightning flag is checked before the multiplier.
     * So a lightning form with multiplier 5 yields SUPER_SAIYAN, while the same form without
     * lightning yields SUPER_SAIYAN_THREE_PLUS. A null multiplier, or one below 1.5, yields
     * NORMAL.
     */
    private static int tierFromData(FormConfig.FormData form) {
        if (form == null) {
            return NORMAL;
        }
        int named = tierFromNames(normalize(form.getName()) + " "
                + normalize(form.getHairType()) + " "
                + normalize(form.getCustomModel()) + " "
                + normalize(form.getFormCombo()));
        if (named > 0) {
            return named;
        }
        if (Boolean.TRUE.equals(form.getHasLightnings())) {
            return SUPER_SAIYAN;
        }
        Double strength = form.getStrMultiplier();
        if (strength != null && strength >= 4.0D) {
            return SUPER_SAIYAN_THREE_PLUS;
        }
        if (strength != null && strength >= 1.5D) {
            return SUPER_SAIYAN;
        }
        return NORMAL;
    }

    private static boolean containsAny(String value, String... markers) {
        for (String marker : markers) {
            if (value.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Null becomes the empty string, which matches no marker.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT)
                .replace("_", "").replace("-", "").replace(" ", "");
    }

    private static int clamp(int tier) {
        return Math.max(NORMAL, Math.min(BLUE_OR_LEGENDARY, tier));
    }
}
