/*
 * Enforces the rules for the stacked God Ki Enhancement form and classifies which Saiyan or demon
 * form it is combined with. The static predicates read the player's active main form and stack
 * form from StatsData. The tick handler uses them once a second to strip the enhancement when a
 * divine form is also active or when no ledger entry matches. When a ledger entry does match, it
 * announces the variant name once, each time the matched entry changes. The only state kept
 * between ticks is a string in the player's persistent data.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.character.Character;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Gate and SSJ-mix rules for God Ki Enhancement: the player must have this group active
 * and an exact supported ledger entry must resolve.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class GodKiEnhancementRules {
    /**
     * Group names are compared with equalsIgnoreCase everywhere, so the casing of the values
     * stored on the character does not matter.
     */
    public static final String ENHANCEMENT_GROUP = "godkienhancement";
    public static final String GOD_FORMS_GROUP = "godforms";

    private static final String GT_SSJ4_GROUP = "oozaru";
    private static final String DAIMA_SSJ4_GROUP = "supersaiyan";
    private static final String SSJ4_FORM = "supersaiyan4";
    /**
     * Persistent-data key holding the "race/formGroup/form" identity of the last announced ledger
     * entry. When it is absent, the next matching tick announces again.
     */
    private static final String ACTIVE_LEDGER_KEY = "NoeaGodKiLedgerIdentity";

    /**
     * NONE carries an empty display name, so callers should test for NONE rather than show its
     * name.
     */
    public enum SaiyanMix {
        NONE(""),
        FALSE_BLUE("False Super Saiyan Blue"),
        SSJ_RAGE("Super Saiyan Rage"),
        SSJ3_BLUE("Super Saiyan 3 Blue"),
        EVIL_SAIYAN("Evil Saiyan"),
        SSJ_BERSERK("Super Saiyan Berserk"),
        CONTROLLED_BERSERK("Controlled Berserk");

        private final String displayName;

        SaiyanMix(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return this.displayName;
        }
    }

    private GodKiEnhancementRules() {
    }


    /**
     * Reads the stack-form slot, which is separate from the main form slot checked by the other
     * predicates. Null stats give false.
     */
    public static boolean isEnhancementActive(StatsData stats) {
        if (stats == null) {
            return false;
        }
        Character character = stats.getCharacter();
        return character.hasActiveStackForm()
            && ENHANCEMENT_GROUP.equalsIgnoreCase(character.getActiveStackFormGroup());
    }

    /**
     * True when the main form, not the stack form, belongs to the godforms group. The tick handler
     * treats this as incompatible with the enhancement.
     */
    public static boolean isInherentlyDivineFormActive(StatsData stats) {
        if (stats == null) {
            return false;
        }
        Character character = stats.getCharacter();
        return character.hasActiveForm() && GOD_FORMS_GROUP.equalsIgnoreCase(character.getActiveFormGroup());
    }

    /**
     * Matches in two ways: the exact pair oozaru/supersaiyan4, or any active form whose custom
     * model name contains "ssj4gt" in any case. For example, a model "Goku_SSJ4GT" matches even if
     * its group differs.
     */
    public static boolean isGtSsj4Active(StatsData stats) {
        if (stats == null) {
            return false;
        }
        Character character = stats.getCharacter();
        if (!character.hasActiveForm()) {
            return false;
        }
        if (GT_SSJ4_GROUP.equalsIgnoreCase(character.getActiveFormGroup())
            && SSJ4_FORM.equalsIgnoreCase(character.getActiveForm())) {
            return true;
        }
        if (character.getActiveFormData() != null && character.getActiveFormData().getCustomModel() != null) {
            return character.getActiveFormData().getCustomModel().toLowerCase(Locale.ROOT).contains("ssj4gt");
        }
        return false;
    }

    /**
     * Requires both the enhancement in the stack slot and GT Super Saiyan 4 in the main slot at
     * the same time.
     */
    public static boolean isLimitBreakerActive(StatsData stats) {
        return isEnhancementActive(stats) && isGtSsj4Active(stats);
    }

    /**
     * Mirrors isGtSsj4Active, with the group supersaiyan instead of oozaru and the model marker
     * "ssj4d".
     */
    public static boolean isDaimaSsj4Active(StatsData stats) {
        if (stats == null) {
            return false;
        }
        Character character = stats.getCharacter();
        if (!character.hasActiveForm()) {
            return false;
        }
        if (DAIMA_SSJ4_GROUP.equalsIgnoreCase(character.getActiveFormGroup())
            && SSJ4_FORM.equalsIgnoreCase(character.getActiveForm())) {
            return true;
        }
        if (character.getActiveFormData() != null && character.getActiveFormData().getCustomModel() != null) {
            return character.getActiveFormData().getCustomModel().toLowerCase(Locale.ROOT).contains("ssj4d");
        }
        return false;
    }

    public static boolean isDaimaBlueActive(StatsData stats) {
        return isEnhancementActive(stats) && isDaimaSsj4Active(stats);
    }

    /**
     * Returns NONE unless the enhancement is stacked, then classifies the character's race and
     * main form group and form.
     */
    public static SaiyanMix saiyanMix(StatsData stats) {
        if (!isEnhancementActive(stats) || stats == null) {
            return SaiyanMix.NONE;
        }
        Character character = stats.getCharacter();
        return saiyanMix(character.getRaceName(), character.getActiveFormGroup(), character.getActiveForm());
    }

    /**
     * The race must be "saiyan" in any case, and group and form are lowercased with Locale.ROOT so
     * matching does not vary with the default locale. Example: ("Saiyan", "SuperSaiyan",
     * "SuperSaiyan3") becomes supersaiyan and supersaiyan3, which gives SSJ3_BLUE. An unknown
     * group or form gives NONE.
     */
    static SaiyanMix saiyanMix(String race, String group, String form) {
        if (!"saiyan".equalsIgnoreCase(race) || group == null || form == null) {
            return SaiyanMix.NONE;
        }
        String normalizedGroup = group.toLowerCase(Locale.ROOT);
        String normalizedForm = form.toLowerCase(Locale.ROOT);
        if ("supersaiyan".equals(normalizedGroup)) {
            return switch (normalizedForm) {
                case "supersaiyanmastered" -> SaiyanMix.FALSE_BLUE;
                case "supersaiyan2" -> SaiyanMix.SSJ_RAGE;
                case "supersaiyan3" -> SaiyanMix.SSJ3_BLUE;
                default -> SaiyanMix.NONE;
            };
        }
        if ("legendaryforms".equals(normalizedGroup)) {
            return switch (normalizedForm) {
                case "ikari" -> SaiyanMix.EVIL_SAIYAN;
                case "ssjhybrid" -> SaiyanMix.SSJ_BERSERK;
                case "ssjfullpower" -> SaiyanMix.CONTROLLED_BERSERK;
                default -> SaiyanMix.NONE;
            };
        }
        return SaiyanMix.NONE;
    }

    public static int demonGodTier(StatsData stats) {
        if (!isEnhancementActive(stats) || stats == null) {
            return 0;
        }
        Character character = stats.getCharacter();
        return demonGodTier(character.getRaceName(), character.getActiveFormGroup(), character.getActiveForm());
    }

    /**
     * GlindRace.includes decides which races qualify, and the group must be demonforms. Example:
     * form "ArchDemon" lowercases to archdemon and gives tier 2. Unknown forms, a null form or a
     * wrong group give 0.
     */
    static int demonGodTier(String race, String group, String form) {
        if (!GlindRace.includes(race) || !"demonforms".equalsIgnoreCase(group) || form == null) {
            return 0;
        }
        return switch (form.toLowerCase(Locale.ROOT)) {
            case "awakened" -> 1;
            case "archdemon" -> 2;
            case "sovereign" -> 3;
            default -> 0;
        };
    }

    @SubscribeEvent
    public static void enforceCompatibility(TickEvent.PlayerTickEvent event) {
        // Runs only at the END phase, only for server players, and only when the counter is a
        // multiple of 20, so the checks run roughly once a second rather than every tick.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player) || player.f_19797_ % 20 != 0) {
            return;
        }
        // Stats may be null when the capability is absent. isEnhancementActive returns false for
        // null, which routes that case into the early return.
        StatsData stats = (StatsData) StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!isEnhancementActive(stats)) {
            // Dropping the stored identity whenever the enhancement is off makes the next
            // activation announce its variant again.
            player.getPersistentData().m_128473_(ACTIVE_LEDGER_KEY);
            return;
        }
        // The divine-form check comes before the ledger lookup, so a godforms main form is
        // rejected even if the ledger lists it.
        if (isInherentlyDivineFormActive(stats)) {
            clearEnhancement(player, stats, "message.noeabosses.god_ki_enhancement.incompatible");
            return;
        }
        Character character = stats.getCharacter();
        // The exact race, group and form lookup is tried first. The borrowed-fusion lookup ignores
        // race and is consulted only when the player's fusionRecovery flag is set.
        GodKiVariantLedger.Entry entry = GodKiVariantLedger.find(
            character.getRaceName(), character.getActiveFormGroup(), character.getActiveForm());
        if (entry == null && V090Data.getOrMigrate(player).fusionRecovery) entry = GodKiVariantLedger.findBorrowedFusionForm(
            character.getActiveFormGroup(), character.getActiveForm());
        if (entry == null) {
            clearEnhancement(player, stats, "message.noeabosses.god_ki_enhancement.unsupported");
            return;
        }

        // The identity is built from the entry's fields, not the character's, so two character
        // states resolving to the same entry count as one variant. The message is sent only when
        // the stored string differs, which avoids repeating it every second.
        String identity = entry.race() + '/' + entry.formGroup() + '/' + entry.form();
        if (!identity.equals(player.getPersistentData().m_128461_(ACTIVE_LEDGER_KEY))) {
            player.getPersistentData().m_128359_(ACTIVE_LEDGER_KEY, identity);
            player.m_240418_(Component.m_237110_(
                "message.noeabosses.god_ki_enhancement.variant", new Object[]{entry.enhancedName()}), true);
        }
    }

    /**
     * Clears the stack form, then sends a full stats sync so the client sees the removal. It also
     * drops the stored identity so a later valid activation is announced. The message is a
     * translation key shown with the overlay flag set.
     */
    private static void clearEnhancement(ServerPlayer player, StatsData stats, String message) {
        stats.getCharacter().clearActiveStackForm(player, true);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        player.getPersistentData().m_128473_(ACTIVE_LEDGER_KEY);
        player.m_240418_(Component.m_237115_(message), true);
    }
}
