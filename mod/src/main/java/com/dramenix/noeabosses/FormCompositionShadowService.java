/*
 * Builds a form composition request from a player's live stats, active main and stackable forms,
 * appearance, fusion state and drains, then passes it to FormCompositionResolver and reports the
 * result to a command source without changing anything. capture gathers the inputs, resolve hands
 * them to the resolver, and report prints the resolved layers, visuals, aura, multipliers and
 * drains. compare rebuilds the same channels a second way, straight from the character and form
 * data, and names each channel where the resolver's answer differs, so report can print a PASS or
 * DIFF parity line. The layer builder and compare share one forced-hair formula, so both paths
 * produce comparable hair keys.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class FormCompositionShadowService {
    /**
     * Passed to the request as its stack-layer limit, although capture itself adds at most one
     * stackable layer.
     */
    private static final int MAX_STACK_LAYERS = 8;

    /**
     * Captures and resolves in one step; capture can return null when the player has no stats or
     * character, and that null is handed to the resolver as is.
     */
    public static ResolvedFormComposition resolve(ServerPlayer player) {
        return FormCompositionResolver.resolve(capture(player), true);
    }

    /**
     * Returns null when the stats capability is absent or has no character, so callers must handle
     * that. Otherwise the main layer stays null without an active form, and the stackable list
     * stays empty without an active stack form.
     */
    public static FormCompositionRequest capture(ServerPlayer player) {
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null) return null;
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        V090Data v = V090Data.get(player);
        FormCompositionRequest.Layer main = null;
        if (character.hasActiveForm())
            main = layer(FormCompositionRequest.Category.MAIN, character.getActiveFormGroup(), character.getActiveForm(), character.getActiveFormData(), stats, false);
        List<FormCompositionRequest.Layer> stackable = new ArrayList<>();
        if (character.hasActiveStackForm())
            stackable.add(layer(FormCompositionRequest.Category.STACKABLE, character.getActiveStackFormGroup(), character.getActiveStackForm(), character.getActiveStackFormData(), stats, true));

        // One physical scale is computed here and reused for both the base appearance and the
        // fusion state, so the two cannot disagree.
        float physicalScale = EvilEyeScale.physicalScale(v.demonEvilEye, v.demonEvilEyeForm, v.fusionScale);
        FormCompositionRequest.BaseAppearance base = new FormCompositionRequest.BaseAppearance("hair_id:" + character.getHairId(),
            character.getHairColor(), character.getEye1Color(), character.getEye2Color(), character.getBodyColor(), character.getBodyColor2(),
            character.getBodyColor3(), character.getAuraColor(), character.getRaceName(), "body_type:" + character.getBodyType(), "dmz:player", physicalScale);
        // The controller flag is true only when this player's id string equals the stored fusion
        // controller id.
        FormCompositionRequest.FusionState fusion = new FormCompositionRequest.FusionState(v.fusionRecovery, player.m_20148_().toString().equals(v.fusionControllerUuid),
            v.activeFusionType, v.fusionVisualRace, v.fusionHeadVisualRace, FusionUnifiedFormPolicy.availableRaces(v),
            fusionOutfit(v.activeFusionType), physicalScale, v.fusionRecovery);
        // Non-finite adjusted drains become 0.0 here, and compare applies the same safeDrain rule
        // to its expected drains.
        FormCompositionRequest.RuntimeDrains drains = new FormCompositionRequest.RuntimeDrains(safeDrain(stats.getAdjustedEnergyDrain()),
            safeDrain(stats.getAdjustedStaminaDrain()), safeDrain(stats.getAdjustedHealthDrain()));
        // The god-ki identity and the policy's maximum multiplier are read at capture time and
        // travel inside the request.
        return new FormCompositionRequest(player.m_20148_().toString(), character.getRaceName(), character.getGender(), character.getBodyType(),
            base, main, stackable, fusion, drains, godKiIdentity(player, stats), V095ServerPolicySnapshot.current().maximumMultiplier(), MAX_STACK_LAYERS);
    }

    /**
     * Returns 1 only when the resolver accepted the composition and 0 otherwise; the report lines
     * are sent whatever the status.
     */
    public static int report(CommandSourceStack source, ServerPlayer player) {
        ResolvedFormComposition result = resolve(player);
        FormCompositionShadowComparison parity = compare(player, result);
        // The status colour is reused for the conflict lines below, so conflicts appear in the
        // same colour as the headline.
        ChatFormatting color = switch (result.status()) {
            case ACCEPTED -> ChatFormatting.GREEN;
            case UNSUPPORTED -> ChatFormatting.YELLOW;
            case REJECTED -> ChatFormatting.RED;
        };
        send(source, "Alpha.4 composition shadow: " + result.status() + " — " + result.playerMessage(), color);
        // With no layer keys the line shows base instead of an empty list.
        send(source, "Layers=" + (result.layerKeys().isEmpty() ? "base" : String.join(", ", result.layerKeys())) + ".", ChatFormatting.AQUA);
        // Appearance and aura may be null in a result, and their lines are then skipped, while the
        // multiplier and drain lines are printed unconditionally.
        if (result.appearance() != null) {
            var visual = result.appearance();
            send(source, "Body: race=" + visual.race() + ", gender=" + visual.gender() + ", physique=" + visual.physique()
                + ", size=" + number(visual.physicalScale()) + ", raceParts=" + visual.racePartsProfile() + ".", ChatFormatting.AQUA);
            send(source, "Hair=" + visual.hairGeometry() + "/" + shown(visual.hairColor()) + ", skin=" + shown(visual.skin1Color())
                + ", model=" + shown(visual.customModel()) + ", outfit=" + shown(visual.fusionOutfit()) + ".", ChatFormatting.AQUA);
        }
        if (result.aura() != null) {
            send(source, "Aura=" + result.aura().type() + "/" + shown(result.aura().color()) + ", extra="
                + shown(result.aura().extraType()) + "/" + shown(result.aura().extraColor()) + ", particles="
                + result.aura().particleProfile() + ".", ChatFormatting.AQUA);
        }
        var mechanics = result.mechanics();
        send(source, "Multipliers: STR=" + number(mechanics.strength()) + ", SKP=" + number(mechanics.strikePower()) + ", DEF="
            + number(mechanics.defense()) + ", PWR=" + number(mechanics.kiPower()) + ", cap=" + number(V095ServerPolicySnapshot.current().maximumMultiplier()) + ".", ChatFormatting.AQUA);
        send(source, "Adjusted drains: energy=" + number(result.runtimeDrains().energy()) + ", stamina="
            + number(result.runtimeDrains().stamina()) + ", health=" + number(result.runtimeDrains().health()) + ".", ChatFormatting.AQUA);
        // Only the first three conflicts are shown; for example, with five conflicts, indices 0 to
        // 2 are sent and the rest are left out of chat.
        for (int index = 0; index < Math.min(3, result.conflicts().size()); index++) {
            var conflict = result.conflicts().get(index);
            send(source, conflict.code() + ": " + conflict.message(), color);
        }
        send(source, "Legacy-policy parity=" + (parity.equivalent() ? "PASS" : "DIFF") + " across "
                + parity.checkedChannels() + " channels" + (parity.mismatches().isEmpty()
                ? "." : "; mismatches=" + String.join(",", parity.mismatches()) + "."),
            parity.equivalent() ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
        // The signature is cut to its first 16 characters, or kept whole if it is shorter.
        send(source, "Signature=" + shortSignature(result.signature()) + ". Shadow mode changed no renderer, stats, mastery, race, role, or save data.", ChatFormatting.LIGHT_PURPLE);
        return result.accepted() ? 1 : 0;
    }

    /**
     * Rebuilds each checked channel from the live character, form data and extra player data,
     * independently of the resolver, and records the channel name on any disagreement. A missing
     * stats capability, character, appearance or aura gives a failed comparison with zero channels
     * and the single mismatch stats_unavailable. On a full run the count is 18: six identity and
     * scale channels, five visual channels, four multipliers and three drains.
     */
    static FormCompositionShadowComparison compare(ServerPlayer player, ResolvedFormComposition result) {
        List<String> mismatches = new ArrayList<>();
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || stats.getCharacter() == null || result.appearance() == null || result.aura() == null)
            return new FormCompositionShadowComparison(false, 0, List.of("stats_unavailable"));
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        V090Data v = V090Data.get(player);
        int checked = 0;
        checked += check(mismatches, "race", result.appearance().race(), FormCompositionRequest.id(character.getRaceName()));
        checked += check(mismatches, "gender", result.appearance().gender(), FormCompositionRequest.id(character.getGender()));
        // Negative body types are expected to read as 0, so a stored -1 matches a resolved 0.
        checked += check(mismatches, "body_type", result.appearance().bodyType(), Math.max(0, character.getBodyType()));
        // Expected keys are built in main-then-stackable order as main:group/form and
        // stackable:group/form; List equality depends on order, so the resolver's keys must come
        // in the same order.
        List<String> activeLayers = new ArrayList<>();
        if (character.hasActiveForm()) activeLayers.add("main:" + FormCompositionRequest.id(character.getActiveFormGroup()) + "/" + FormCompositionRequest.id(character.getActiveForm()));
        if (character.hasActiveStackForm()) activeLayers.add("stackable:" + FormCompositionRequest.id(character.getActiveStackFormGroup()) + "/" + FormCompositionRequest.id(character.getActiveStackForm()));
        checked += check(mismatches, "layer_identity", result.layerKeys(), activeLayers);
        checked += checkNumber(mismatches, "physical_scale", result.appearance().physicalScale(),
            EvilEyeScale.physicalScale(v.demonEvilEye, v.demonEvilEyeForm, v.fusionScale));
        // Outside fusion recovery the expected outfit is empty, whatever fusion type is stored.
        checked += check(mismatches, "fusion_outfit", result.appearance().fusionOutfit(), v.fusionRecovery ? fusionOutfit(v.activeFusionType) : "");

        FormConfig.FormData main = character.hasActiveForm() ? character.getActiveFormData() : null;
        FormConfig.FormData stack = character.hasActiveStackForm() ? character.getActiveStackFormData() : null;
        String hair = "hair_id:" + character.getHairId();
        String hairColor = FormCompositionRequest.color(character.getHairColor());
        // Expected visuals start from the bare character: hair id geometry, base hair and aura
        // colour, aura type base and no custom model.
        String auraType = "base", auraColor = FormCompositionRequest.color(character.getAuraColor()), model = "";
        // The main form's overrides apply first and the stackable form's afterwards, so a stack
        // value wins on a shared channel, while blank fields leave the earlier value in place.
        if (main != null) {
            hair = expectedHairGeometry(hair, main); hairColor = overrideColor(hairColor, main.getHairColor());
            auraType = override(auraType, main.getAuraType()); auraColor = overrideColor(auraColor, main.getAuraColor()); model = override(model, main.getCustomModel());
        }
        if (stack != null) {
            hair = expectedHairGeometry(hair, stack); hairColor = overrideColor(hairColor, stack.getHairColor());
            auraType = override(auraType, stack.getAuraType()); auraColor = overrideColor(auraColor, stack.getAuraColor()); model = override(model, stack.getCustomModel());
        }
        // God-ki enhancements replace the form's hair and aura colours with their authored palette.
        String identity = godKiIdentity(player, stats);
        String godHair = authoredHair(identity);
        String godAura = authoredAura(identity);
        // The authored palette is applied after both forms; an identity that has an authored aura
        // also forces the expected aura type to kakarot.
        if (!godHair.isBlank()) hairColor = godHair;
        if (!godAura.isBlank()) { auraType = "kakarot"; auraColor = godAura; }
        checked += check(mismatches, "hair_geometry", result.appearance().hairGeometry(), hair);
        checked += check(mismatches, "hair_color", result.appearance().hairColor(), hairColor);
        checked += check(mismatches, "custom_model", result.appearance().customModel(), model);
        checked += check(mismatches, "aura_type", result.aura().type(), auraType);
        checked += check(mismatches, "aura_color", result.aura().color(), auraColor);
        // Each multiplier channel expects the product of the main and stack multipliers for that
        // stat; STM, VIT and ENE are resolved but not compared here.
        checked += compareMultiplier(mismatches, "str", result.mechanics().strength(), stats, "STR");
        checked += compareMultiplier(mismatches, "skp", result.mechanics().strikePower(), stats, "SKP");
        checked += compareMultiplier(mismatches, "def", result.mechanics().defense(), stats, "DEF");
        checked += compareMultiplier(mismatches, "pwr", result.mechanics().kiPower(), stats, "PWR");
        checked += checkNumber(mismatches, "energy_drain", result.runtimeDrains().energy(), safeDrain(stats.getAdjustedEnergyDrain()));
        checked += checkNumber(mismatches, "stamina_drain", result.runtimeDrains().stamina(), safeDrain(stats.getAdjustedStaminaDrain()));
        checked += checkNumber(mismatches, "health_drain", result.runtimeDrains().health(), safeDrain(stats.getAdjustedHealthDrain()));
        return new FormCompositionShadowComparison(mismatches.isEmpty(), checked, mismatches);
    }

    /**
     * For example, a main STR multiplier of 2.0 and a stack STR multiplier of 1.5 give an expected
     * 3.0, which the resolved strength must match within the checkNumber tolerance.
     */
    private static int compareMultiplier(List<String> mismatches, String channel, double actual, StatsData stats, String stat) {
        double expected = stats.getFormMultiplier(stat) * stats.getStackFormMultiplier(stat);
        return checkNumber(mismatches, channel + "_multiplier", actual, expected);
    }
    /**
     * Every call counts as one checked channel, whether it matches or not; Objects.equals treats
     * two nulls as equal but null against an empty string as different.
     */
    private static int check(List<String> mismatches, String channel, Object actual, Object expected) {
        if (!Objects.equals(actual, expected)) mismatches.add(channel);
        return 1;
    }
    /**
     * A NaN or infinite value on either side is a mismatch, even when both sides are NaN;
     * otherwise values within 1.0E-4 pass, so 3.00005 against 3.0 passes and 3.0002 does not.
     */
    private static int checkNumber(List<String> mismatches, String channel, double actual, double expected) {
        if (!Double.isFinite(actual) || !Double.isFinite(expected) || Math.abs(actual - expected) > 1.0E-4) mismatches.add(channel);
        return 1;
    }
    /**
     * Uses the same forced-hair formula as layer, the unsigned hex of the forced code's hash, so
     * both paths yield equal keys; a non-blank forced code takes priority over the form's hair
     * type.
     */
    private static String expectedHairGeometry(String current, FormConfig.FormData data) {
        String forced = data.getForcedHairCode();
        if (forced != null && !forced.isBlank()) return "forced_hair:" + Integer.toUnsignedString(forced.hashCode(), 16);
        return override(current, data.getHairType());
    }
    /**
     * A null or blank replacement keeps the current value; otherwise the trimmed replacement wins,
     * so current base with next " ssj " gives ssj.
     */
    private static String override(String current, String next) { return next == null || next.isBlank() ? current : next.trim(); }
    /**
     * The replacement is first normalised through FormCompositionRequest.color, and only a
     * non-blank normalised colour replaces the current one.
     */
    private static String overrideColor(String current, String next) { String color = FormCompositionRequest.color(next); return color.isBlank() ? current : color; }
    /**
     * Any identity without an entry, including the empty identity, maps to an empty string, which
     * compare reads as no hair override.
     */
    private static String authoredHair(String identity) { return switch (identity) {
        case "limit_breaker" -> "#450815";
        case "evil_saiyan" -> "#160E1E";
        case "false_blue" -> "#2CDCF2";
        case "ssj_rage" -> "#FFE89E";
        case "ssj3_blue" -> "#33CFF2";
        case "ssj_berserk" -> "#F4C842";
        case "controlled_berserk" -> "#73F25A";
        case "daima_blue" -> "#45DDF9";
        case "demon_god_1" -> "#F5F1FF";
        case "demon_god_2" -> "#E9C7FF";
        case "demon_god_3" -> "#FFFFFF";
        default -> "";
    }; }
    /**
     * Uses the same keys as authoredHair; an empty result leaves the expected aura type and colour
     * untouched.
     */
    private static String authoredAura(String identity) { return switch (identity) {
        case "limit_breaker" -> "#FF164F";
        case "evil_saiyan" -> "#780018";
        case "false_blue" -> "#19B9F5";
        case "ssj_rage" -> "#FFD43B";
        case "ssj3_blue" -> "#168BFF";
        case "ssj_berserk" -> "#FFD438";
        case "controlled_berserk" -> "#39E66A";
        case "daima_blue" -> "#16BFEF";
        case "demon_god_1" -> "#A835FF";
        case "demon_god_2" -> "#5D12A8";
        case "demon_god_3" -> "#240333";
        default -> "";
    }; }

    /**
     * A null FormData marks the layer as unregistered: its display name falls back to the form id,
     * visual fields become empty strings, scale and mechanics become identity, and the
     * incompatibility list is empty. For registered data, a null aura layer becomes 0, and without
     * an extra aura the extra aura type and colour are empty and its layer is -1.
     */
    private static FormCompositionRequest.Layer layer(FormCompositionRequest.Category category, String group, String form, FormConfig.FormData data, StatsData stats, boolean stackable) {
        boolean registered = data != null;
        String display = registered && data.getName() != null ? data.getName() : form;
        String forced = registered ? data.getForcedHairCode() : "";
        String hair = registered && forced != null && !forced.isBlank()
            ? "forced_hair:" + Integer.toUnsignedString(forced.hashCode(), 16)
            : registered ? data.getHairType() : "";
        return new FormCompositionRequest.Layer(category, group, form, display, registered, "dmz:2.1.3",
            registered ? data.getCustomModel() : "", hair, registered ? data.getHairColor() : "",
            registered ? data.getEye1Color() : "", registered ? data.getEye2Color() : "",
            registered ? data.getBodyColor1() : "", registered ? data.getBodyColor2() : "", registered ? data.getBodyColor3() : "",
            registered ? data.getExtraFormLayer() : "", registered ? data.getExtraFormColor() : "",
            registered ? data.getAuraType() : "", registered && data.getAuraLayer() != null ? data.getAuraLayer() : 0,
            registered ? data.getAuraColor() : "", registered && data.hasExtraAura() ? data.getExtraAuraType() : "",
            registered && data.hasExtraAura() ? data.getExtraAuraLayer() : -1, registered && data.hasExtraAura() ? data.getExtraAuraColor() : "",
            registered && Boolean.TRUE.equals(data.getHasLightnings()), registered ? data.getLightningColor() : "",
            registered ? data.getTintColor() : "", registered ? data.getTintIntensity() : 0.0,
            registered ? scale(data.getModelScaling()) : FormCompositionRequest.Scale3.IDENTITY,
            registered ? mechanics(data, stats, stackable) : FormCompositionRequest.Mechanics.IDENTITY,
            registered ? data.getIncompatibleWith() : List.of());
    }

    /**
     * Stat multipliers come from the player's stats, using main or stack values according to the
     * stackable flag. Speed, stamina-drain multiplier and attack speed fall back to 1.0, and the
     * three flat drains fall back to 0.0 when they are unset or invalid.
     */
    private static FormCompositionRequest.Mechanics mechanics(FormConfig.FormData data, StatsData stats, boolean stackable) {
        return new FormCompositionRequest.Mechanics(multiplier(stats, "STR", stackable), multiplier(stats, "SKP", stackable),
            multiplier(stats, "STM", stackable), multiplier(stats, "DEF", stackable), multiplier(stats, "VIT", stackable),
            multiplier(stats, "PWR", stackable), multiplier(stats, "ENE", stackable), safePositive(data.getSpeedMultiplier(), 1.0),
            safePositive(data.getStaminaDrainMultiplier(), 1.0), safe(data.getEnergyDrain()), safe(data.getStaminaDrain()),
            safe(data.getHealthDrain()), safePositive(data.getAttackSpeed(), 1.0));
    }
    /**
     * Non-finite, zero or negative multipliers read as 1.0, so a stored 0.0 or NaN leaves that
     * stat unscaled.
     */
    private static double multiplier(StatsData stats, String stat, boolean stackable) {
        double value = stackable ? stats.getStackFormMultiplier(stat) : stats.getFormMultiplier(stat);
        return Double.isFinite(value) && value > 0.0 ? value : 1.0;
    }
    /**
     * A null array, or one with fewer than three entries, gives identity scale; each axis is
     * cleaned separately, so {2.0, null, -1.0} gives (2.0, 1.0, 1.0).
     */
    private static FormCompositionRequest.Scale3 scale(Float[] value) {
        return value == null || value.length < 3 ? FormCompositionRequest.Scale3.IDENTITY
            : new FormCompositionRequest.Scale3(axis(value[0]), axis(value[1]), axis(value[2]));
    }
    private static double axis(Float value) { return value != null && Float.isFinite(value) && value > 0.0f ? value : 1.0; }
    /**
     * Null or non-finite values become 0.0, unlike safePositive, which also rejects zero and
     * negatives and uses a fallback chosen by the caller.
     */
    private static double safe(Double value) { return value != null && Double.isFinite(value) ? value : 0.0; }
    private static double safePositive(Double value, double fallback) { return value != null && Double.isFinite(value) && value > 0.0 ? value : fallback; }
    private static double safeDrain(double value) { return Double.isFinite(value) ? value : 0.0; }
    /**
     * Picks one identity by a fixed priority: no active enhancement gives empty, then limit
     * breaker, then daima blue, then a saiyan mix, then a positive demon-god tier (2 gives
     * demon_god_2), and last a ledger lookup by race, form group and form. Once an earlier check
     * matches, later ones are never reached. A mix value not named in the switch returns empty
     * without falling through to the demon-god tier or the ledger.
     */
    private static String godKiIdentity(ServerPlayer player, StatsData stats) {
        if (!GodKiEnhancementRules.isEnhancementActive(stats)) return "";
        if (GodKiEnhancementRules.isLimitBreakerActive(stats)) return "limit_breaker";
        if (GodKiEnhancementRules.isDaimaBlueActive(stats)) return "daima_blue";
        GodKiEnhancementRules.SaiyanMix mix = GodKiEnhancementRules.saiyanMix(stats);
        if (mix != GodKiEnhancementRules.SaiyanMix.NONE) return switch (mix) {
            case EVIL_SAIYAN -> "evil_saiyan";
            case FALSE_BLUE -> "false_blue";
            case SSJ_RAGE -> "ssj_rage";
            case SSJ3_BLUE -> "ssj3_blue";
            case SSJ_BERSERK -> "ssj_berserk";
            case CONTROLLED_BERSERK -> "controlled_berserk";
            default -> "";
        };
        int demonGod = GodKiEnhancementRules.demonGodTier(stats);
        if (demonGod > 0) return "demon_god_" + demonGod;
        com.dragonminez.common.stats.character.Character character = stats.getCharacter();
        GodKiVariantLedger.Entry entry = GodKiVariantLedger.find(character.getRaceName(), character.getActiveFormGroup(), character.getActiveForm());
        // During fusion recovery, a form not found for the player's own race is looked up again as
        // a borrowed fusion form by group and form alone; a null player skips this fallback.
        if (entry == null && player != null && V090Data.getOrMigrate(player).fusionRecovery) {
            entry = GodKiVariantLedger.findBorrowedFusionForm(character.getActiveFormGroup(), character.getActiveForm());
        }
        return entry == null ? "" : entry.visualIdentity();
    }
    /**
     * Null or blank kinds give no outfit; others are lower-cased with the root locale, so ABC
     * becomes noeabosses:fusion/abc.
     */
    private static String fusionOutfit(String kind) {
        String key = kind == null ? "" : kind.toLowerCase(Locale.ROOT);
        return key.isBlank() ? "" : "noeabosses:fusion/" + key;
    }
    /**
     * Null or blank values print as base/none, so empty overrides stay visible in chat.
     */
    private static String shown(String value) { return value == null || value.isBlank() ? "base/none" : value; }
    /**
     * The root locale keeps the decimal separator a dot on any server locale; 1.23456 prints as
     * 1.235.
     */
    private static String number(double value) { return String.format(Locale.ROOT, "%.3f", value); }
    private static String shortSignature(String value) { return value == null ? "" : value.substring(0, Math.min(16, value.length())); }
    private static void send(CommandSourceStack source, String text, ChatFormatting color) { source.m_288197_(() -> Component.m_237113_(text).m_130940_(color), false); }
    private FormCompositionShadowService() {}
}
