/*
 * Applies the point-based rules for the two player-designed forms of the createdforms group, from
 * owned-tier checks to attack, guard and speed multipliers and energy upkeep. Each point value is
 * clamped to 0..3 before use, and tier 2 uses steeper formulas than tier 1. A design only counts
 * while the active tier is no higher than the owned V090Data customFormTier. On the server player
 * tick, gated to every twentieth counter value, it sanitizes appearances, reconciles the bridge
 * skill, refreshes the speed modifier and drains upkeep energy. A lowest-priority hurt handler
 * divides incoming damage by the guard multiplier.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;
import com.dragonminez.common.stats.skills.Skill;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Point-based custom-form rules. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class CustomFormService {
    public static final String GROUP = "createdforms";
    public static final String FORM = "createdform";
    public static final String FORM_II = "createdform2";
    public static final int MAX_POINTS = 6;

    public static final int FORM_ONE_COST = 500_000;
    public static final int FORM_TWO_COST = 1_000_000;

    /**
     * Fixed id so the same modifier can be found and removed on each refresh instead of stacking a
     * new one every pass.
     */
    private static final UUID SPEED_MODIFIER_ID =
            UUID.fromString("41fe6ef0-5d3b-4bdc-a9bf-fdcfa452c5ec");

    private CustomFormService() {}

    /** Grants, levels or removes the bridge skill so it matches the owned tier. */
    public static boolean reconcileUnlockedSkill(StatsData stats, V090Data data) {
        // Returns whether anything was changed, so the caller knows a stats sync is needed.
        if (stats == null || stats.getSkills() == null || data == null) return false;

        int required = bridgeSkillLevelForTier(data.customFormTier);
        // A negative level means no tier is owned, so an existing skill is taken away and nothing
        // is granted.
        if (required < 0) {
            if (!stats.getSkills().hasSkill(GROUP)) return false;
            stats.getSkills().removeSkill(GROUP);
            return true;
        }

        boolean changed = false;
        if (!stats.getSkills().hasSkill(GROUP)) {
            stats.getSkills().registerDefaultSkill(GROUP, 1);
            // Counts as a change only if registration actually left the skill present.
            changed = stats.getSkills().hasSkill(GROUP);
        }

        Skill skill = stats.getSkills().getSkill(GROUP);
        if (skill == null) return changed;

        // The bridge skill is always capped at level 1, whatever tier is owned.
        int desiredMax = 1;
        if (skill.getMaxLevel() != desiredMax) {
            skill.setMaxLevel(desiredMax);
            changed = true;
        }
        if (skill.getLevel() != required) {
            skill.setLevel(required);
            changed = true;
        }
        return changed;
    }

    /**
     * Tier 0 or below gives -1 (remove the skill), tier 1 gives level 0 and tier 2 or higher gives
     * level 1.
     */
    static int bridgeSkillLevelForTier(int ownedTier) {
        return ownedTier < 1 ? -1 : (ownedTier >= 2 ? 1 : 0);
    }

    /** The two forms players design at Capsule Corp, createdform and createdform2 of the createdforms group. */
    public static boolean isCapsuleForm(String group, String form) {
        return GROUP.equalsIgnoreCase(group) && (FORM.equalsIgnoreCase(form) || FORM_II.equalsIgnoreCase(form));
    }

    public static boolean isActive(Character c) {
        return c != null && c.hasActiveForm()
                && GROUP.equalsIgnoreCase(safe(c.getActiveFormGroup()))
                && (FORM.equalsIgnoreCase(safe(c.getActiveForm()))
                || FORM_II.equalsIgnoreCase(safe(c.getActiveForm())));
    }

    public static boolean isActive(Character c, V090Data data) {
        // Checks both the owned tier and the active form, so an active createdform2 with only tier
        // 1 owned does not count.
        return data != null && activeTier(c) <= data.customFormTier && activeTier(c) > 0 && isActive(c);
    }

    public static int activeTier(Character c) {
        if (c == null || !c.hasActiveForm() || !GROUP.equalsIgnoreCase(safe(c.getActiveFormGroup()))) {
            return 0;
        }
        // Yields 2 for createdform2, 1 for createdform and 0 for any other form in the group.
        return FORM_II.equalsIgnoreCase(safe(c.getActiveForm()))
                ? 2
                : FORM.equalsIgnoreCase(safe(c.getActiveForm())) ? 1 : 0;
    }

    public static CustomFormDesign activeDesign(Character c, V090Data data) {
        int tier = activeTier(c);
        // Null unless the active tier is between 1 and the owned tier, so callers treat null as
        // "no bonuses".
        return data != null && tier != 0 && tier <= data.customFormTier
                ? CustomFormDesign.from(data, tier)
                : null;
    }

    public static double attackMultiplier(V090Data data) {
        // Example: power 2 gives 1.25 + 0.25 * 2 = 1.75, and the clamp caps it at 2.0.
        return data != null && data.customFormCreated
                ? 1.25 + 0.25 * clampPoint(data.customFormPower)
                : 1.0;
    }

    public static double attackMultiplier(Character c, V090Data data) {
        int tier = activeTier(c);
        CustomFormDesign design = activeDesign(c, data);
        if (design == null) return 1.0;
        // Example: tier 2 with power 3 gives 1.60 + 0.90 = 2.5; tier 1 with power 3 gives 2.0.
        return tier >= 2
                ? 1.60 + 0.30 * clampPoint(design.power())
                : 1.25 + 0.25 * clampPoint(design.power());
    }

    public static double guardMultiplier(V090Data data) {
        return data != null && data.customFormCreated
                ? 1.0 + 0.15 * clampPoint(data.customFormGuard)
                : 1.0;
    }

    public static double guardMultiplier(Character c, V090Data data) {
        int tier = activeTier(c);
        CustomFormDesign design = activeDesign(c, data);
        if (design == null) return 1.0;
        // Example: tier 2 with guard 3 gives 1.15 + 0.54 = 1.69, so a 10-damage hit becomes about
        // 5.92.
        return tier >= 2
                ? 1.15 + 0.18 * clampPoint(design.guard())
                : 1.0 + 0.15 * clampPoint(design.guard());
    }

    public static double speedBonus(V090Data data) {
        return data != null && data.customFormCreated ? 0.03 * clampPoint(data.customFormSpeed) : 0.0;
    }

    public static double speedBonus(Character c, V090Data data) {
        int tier = activeTier(c);
        CustomFormDesign design = activeDesign(c, data);
        if (design == null) return 0.0;
        // Example: tier 2 with speed 3 gives 0.04 * 3 = 0.12, applied as a total multiplier of
        // 1.12 on movement speed.
        return (tier >= 2 ? 0.04 : 0.03) * clampPoint(design.speed());
    }

    public static float energyUpkeep(StatsData stats, V090Data data) {
        if (stats == null || data == null) return 0.0F;
        int tier = activeTier(stats.getCharacter());
        CustomFormDesign design = activeDesign(stats.getCharacter(), data);
        if (design == null) return 0.0F;
        String form = tier >= 2 ? FORM_II : FORM;
        // Mastery is read for whichever of the two forms is active, so each tier levels its own
        // upkeep discount.
        double mastery = stats.getCharacter().getFormMasteries().getMastery(GROUP, form);
        // Mastery is clamped to 0..100, so the discount ranges from none to half the upkeep.
        double reduction = 1.0 - 0.50 * Math.max(0.0, Math.min(1.0, mastery / 100.0));
        double load = clampPoint(design.power()) + clampPoint(design.guard()) + clampPoint(design.speed());
        // Example: max energy 10000, tier 2, load 6 and mastery 50 give 10000 * (0.006 + 0.006) *
        // 0.75 = 90; the result never drops below 1.
        return (float) Math.max(1.0, stats.getMaxEnergy()
                * ((tier >= 2 ? 0.006 : 0.004) + load * 0.001) * reduction);
    }

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent event) {
        // Runs only at the end phase, only on the server side and only when the player counter
        // field is a multiple of 20.
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) {
            return;
        }
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null || stats.getSkills() == null) return;

        V090Data data = V090Data.getOrMigrate(player);
        // Appearances are sanitized before the skill and form checks, so a race or gender change
        // strips invalid options first.
        boolean appearanceChanged = sanitizeAppearances(stats.getCharacter(), data);
        if (appearanceChanged) {
            V090Data.save(player, data);
            V090Network.sync(player, data);
            // Refresh the character cache and hitbox after the appearance change.
            stats.getCharacter().updateOozaruCache();
            player.m_6210_();
        }

        // Holds whether the bridge skill was changed, not whether the form is active.
        boolean active = reconcileUnlockedSkill(stats, data);

        boolean official = isActive(stats.getCharacter(), data);
        // The speed modifier is refreshed on every pass, which removes it as soon as the form
        // stops counting.
        updateSpeed(player, official ? speedBonus(stats.getCharacter(), data) : 0.0);
        if (!official) {
            // Without an official form, stats are synced only to this player and only if the skill
            // changed.
            if (active) NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
            return;
        }

        float upkeep = energyUpkeep(stats, data);
        // Energy equal to the upkeep already ends the form, so energy is never drained to exactly
        // zero here.
        if (stats.getResources().getCurrentEnergy() <= upkeep) {
            stats.getCharacter().clearActiveForm(player, true);
            player.m_5661_(Component.m_237115_("message.noeabosses.form_creator.exhausted"), true);
        } else {
            stats.getResources().removeEnergy(upkeep);
        }
        // After the upkeep step, the energy change or cleared form is synced to the player and to
        // everyone tracking them.
        NetworkHandler.sendToTrackingEntityAndSelf(new StatsSyncS2C(player), player);
    }

    /**
     * Lowest priority lets handlers with higher priority set the damage before it is divided, and
     * the cancel check skips hits already dropped.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void guard(LivingHurtEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || event.isCanceled()) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null) return;
        V090Data data = V090Data.getOrMigrate(player);
        if (!isActive(stats.getCharacter(), data)) return;
        event.setAmount((float) (event.getAmount() / guardMultiplier(stats.getCharacter(), data)));
    }

    private static void updateSpeed(ServerPlayer player, double bonus) {
        AttributeInstance attribute = player.m_21051_(Attributes.f_22279_);
        if (attribute == null) return;
        // Removes any previous copy by id first, so a bonus of 0 leaves the attribute with no
        // modifier at all.
        AttributeModifier old = attribute.m_22111_(SPEED_MODIFIER_ID);
        if (old != null) attribute.m_22130_(old);
        if (bonus > 0.0) attribute.m_22118_(new AttributeModifier(SPEED_MODIFIER_ID,
                "noeabosses.custom_form_speed", bonus,
                AttributeModifier.Operation.MULTIPLY_TOTAL));
    }

    /**
     * Strip any appearance the character's race/gender does not offer.
     * Returns true if either design changed.
     */
    public static boolean sanitizeAppearances(Character character, V090Data data) {
        // Without an owned tier there is nothing to sanitize, and false means no save or sync
        // happens.
        if (data.customFormTier < 1) return false;
        CustomFormOptions options = CustomFormOptions.discover(character.getRaceName(), character.getGender());
        CustomFormAppearance first = options.sanitize(data.customFormAppearance);
        CustomFormAppearance second = options.sanitize(data.customForm2Appearance);
        // Both designs are always assigned back, but only a real difference reports a change.
        boolean changed = !first.equals(data.customFormAppearance)
                || !second.equals(data.customForm2Appearance);
        data.customFormAppearance = first;
        data.customForm2Appearance = second;
        return changed;
    }

    /**
     * Unpacks a 0xRRGGBB integer into 0..1 channels; for example 0xFF8000 gives about {1.0, 0.502,
     * 0.0}, and any high byte is ignored.
     */
    public static float[] rgb(int value) {
        return new float[] {((value >>> 16) & 255) / 255.0F, ((value >>> 8) & 255) / 255.0F,
                (value & 255) / 255.0F};
    }

    /**
     * Keeps every point value within 0..3, so -1 becomes 0 and 5 becomes 3.
     */
    private static int clampPoint(int value) {
        return Math.max(0, Math.min(3, value));
    }

    /**
     * Maps null to an empty string so the comparisons never see null.
     */
    private static String safe(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
