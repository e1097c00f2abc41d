/*
 * Decides from a player's stats which god-ki enhancement combinations apply, and enforces them on
 * the server once every 20 ticks. The predicates read the active stack form group and the active
 * form; the limit-breaker and Daima-blue checks pair the enhancement flag with form detection, and
 * saiyanMix and demonGodTier map race, group and form names to a mix or tier. The tick handler
 * clears the enhancement when a god form is active or no ledger entry matches. Otherwise it stores
 * the matched variant identity in persistent data and messages the player when that identity
 * changes.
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
 * Subscribing registers the static enforceCompatibility method for player tick events.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class GodKiEnhancementRules {
    public static final String ENHANCEMENT_GROUP = "godkienhancement";
    public static final String GOD_FORMS_GROUP = "godforms";
    /**
     * GT SSJ4 is recognized under group oozaru and Daima SSJ4 under group supersaiyan, and both
     * use form supersaiyan4.
     */
    private static final String GT_SSJ4_GROUP = "oozaru";
    private static final String DAIMA_SSJ4_GROUP = "supersaiyan";
    private static final String SSJ4_FORM = "supersaiyan4";
    /**
     * This persistent-data key holds race/group/form of the last matched ledger entry, so the
     * variant message is sent only when it changes.
     */
    private static final String ACTIVE_LEDGER_KEY = "NoeaGodKiLedgerIdentity";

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
            return displayName;
        }
    }

    private GodKiEnhancementRules() {
    }

    /**
     * The match is a case-insensitive check on the stack form group, and null stats counts as
     * inactive.
     */
    public static boolean isEnhancementActive(StatsData stats) {
        if (stats == null) {
            return false;
        }
        Character character = stats.getCharacter();
        return character.hasActiveStackForm()
                && ENHANCEMENT_GROUP.equalsIgnoreCase(character.getActiveStackFormGroup());
    }

    public static boolean isInherentlyDivineFormActive(StatsData stats) {
        if (stats == null) {
            return false;
        }
        Character character = stats.getCharacter();
        return character.hasActiveForm()
                && GOD_FORMS_GROUP.equalsIgnoreCase(character.getActiveFormGroup());
    }

    public static boolean isGtSsj4Active(StatsData stats) {
        if (stats == null) {
            return false;
        }
        Character character = stats.getCharacter();
        if (!character.hasActiveForm()) {
            return false;
        }
        // The group and form names are checked first, and a custom model name is consulted only if
        // they don't match.
        if (GT_SSJ4_GROUP.equalsIgnoreCase(character.getActiveFormGroup())
                && SSJ4_FORM.equalsIgnoreCase(character.getActiveForm())) {
            return true;
        }
        if (character.getActiveFormData() != null && character.getActiveFormData().getCustomModel() != null) {
            // Any model name containing ssj4gt in lowercase counts, even when the form group is
            // not oozaru.
            return character.getActiveFormData().getCustomModel().toLowerCase(java.util.Locale.ROOT).contains("ssj4gt");
        }
        return false;
    }

    public static boolean isLimitBreakerActive(StatsData stats) {
        return isEnhancementActive(stats) && isGtSsj4Active(stats);
    }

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
            // The same fallback applies here with ssj4d, so a model named for GT SSJ4 does not
            // count as Daima.
            return character.getActiveFormData().getCustomModel().toLowerCase(java.util.Locale.ROOT).contains("ssj4d");
        }
        return false;
    }

    public static boolean isDaimaBlueActive(StatsData stats) {
        return isEnhancementActive(stats) && isDaimaSsj4Active(stats);
    }

    public static SaiyanMix saiyanMix(StatsData stats) {
        // The mix is looked up only while the enhancement stack form is active; otherwise the
        // result is NONE.
        if (!isEnhancementActive(stats) || stats == null) {
            return SaiyanMix.NONE;
        }
        Character character = stats.getCharacter();
        return saiyanMix(character.getRaceName(), character.getActiveFormGroup(), character.getActiveForm());
    }

    static SaiyanMix saiyanMix(String race, String group, String form) {
        // Only race saiyan in any case is accepted, and names are lowercased with Locale.ROOT so
        // matching doesn't depend on the default locale. Example: group SuperSaiyan with form
        // SuperSaiyan2 gives SSJ_RAGE.
        if (!"saiyan".equalsIgnoreCase(race) || group == null || form == null) {
            return SaiyanMix.NONE;
        }
        String g = group.toLowerCase(java.util.Locale.ROOT);
        String f = form.toLowerCase(java.util.Locale.ROOT);
        if ("supersaiyan".equals(g)) {
            return switch (f) {
                case "supersaiyanmastered" -> SaiyanMix.FALSE_BLUE;
                case "supersaiyan2" -> SaiyanMix.SSJ_RAGE;
                case "supersaiyan3" -> SaiyanMix.SSJ3_BLUE;
                default -> SaiyanMix.NONE;
            };
        }
        if ("legendaryforms".equals(g)) {
            return switch (f) {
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

    static int demonGodTier(String race, String group, String form) {
        // Only race demon in group demonforms can score, from awakened (1) up to sovereign (3),
        // and any other form gives 0.
        if (!"demon".equalsIgnoreCase(race) || !"demonforms".equalsIgnoreCase(group) || form == null) {
            return 0;
        }
        return switch (form.toLowerCase(java.util.Locale.ROOT)) {
            case "awakened" -> 1;
            case "archdemon" -> 2;
            case "sovereign" -> 3;
            default -> 0;
        };
    }

    @SubscribeEvent
    public static void enforceCompatibility(TickEvent.PlayerTickEvent event) {
        // The handler runs only at the END phase, only for server players, and only when
        // player.f_19797_ is a multiple of 20.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)
                || player.f_19797_ % 20 != 0) {
            return;
        }
        // A missing stats capability gives null, which isEnhancementActive treats as inactive.
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (!isEnhancementActive(stats)) {
            // Removing the key means the variant message is sent again on the next activation,
            // even for the same variant.
            player.getPersistentData().m_128473_(ACTIVE_LEDGER_KEY);
            return;
        }

        // Inherently divine forms rule out the enhancement, so it is cleared before any ledger
        // lookup.
        if (isInherentlyDivineFormActive(stats)) {
            clearEnhancement(player, stats,
                    "message.noeabosses.god_ki_enhancement.incompatible");
            return;
        }

        Character character = stats.getCharacter();
        GodKiVariantLedger.Entry entry = GodKiVariantLedger.find(character.getRaceName(),
                character.getActiveFormGroup(), character.getActiveForm());
        // Borrowed fusion forms are tried only when the direct race lookup fails and the player's
        // V090Data has fusionRecovery set.
        if (entry == null && V090Data.getOrMigrate(player).fusionRecovery) {
            entry = GodKiVariantLedger.findBorrowedFusionForm(character.getActiveFormGroup(),
                    character.getActiveForm());
        }
        if (entry == null) {
            clearEnhancement(player, stats,
                    "message.noeabosses.god_ki_enhancement.unsupported");
            return;
        }

        String identity = entry.race() + "/" + entry.formGroup() + "/" + entry.form();
        // A missing or different stored identity, including the first check after the key was
        // removed, is replaced and announced once.
        if (!identity.equals(player.getPersistentData().m_128461_(ACTIVE_LEDGER_KEY))) {
            player.getPersistentData().m_128359_(ACTIVE_LEDGER_KEY, identity);
            player.m_240418_(Component.m_237110_(
                    "message.noeabosses.god_ki_enhancement.variant", entry.enhancedName()), true);
        }
    }

    /**
     * The stack form is cleared before the stats sync so the synced stats already lack it, then
     * the stored identity is dropped and the message key is shown.
     */
    private static void clearEnhancement(ServerPlayer player, StatsData stats, String message) {
        stats.getCharacter().clearActiveStackForm(player, true);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        player.getPersistentData().m_128473_(ACTIVE_LEDGER_KEY);
        player.m_240418_(Component.m_237115_(message), true);
    }
}
