/*
 * Redirects each RadialNode.label call in drawLabel and drawPanel to correctedLabel, so both spots
 * show the same text. correctedLabel always computes the default label first, then tries overrides
 * in a fixed order. Created-form entries come first, looked up by orderKey in V090ClientState.
 * Stacked form-select nodes come next, matched by group and form name. The first match wins, and a
 * node that matches nothing gets the default.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.GodKiVariantLedger;
import com.dramenix.noeabosses.TrueUltraInstinct;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.gui.UtilityMenuScreen;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.stats.StatsData;

import java.util.Locale;

import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Corrects the labels drawn for created custom forms and for stacked Ultra
 * Instinct, Ultra Ego and God Ki enhancement entries in the utility menu.
 */
@Mixin(value = UtilityMenuScreen.class, remap = false)
public abstract class UtilityMenuFormLabelMixin {

    @Redirect(
            method = "drawLabel",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/client/gui/radial/RadialNode;label(Lcom/dragonminez/common/stats/StatsData;)Lnet/minecraft/network/chat/Component;"),
            remap = false)
    private Component noeabosses$drawCorrectFormLabel(RadialNode node, StatsData stats) {
        return correctedLabel(node, stats);
    }

    /**
     * This is the same redirect for drawPanel, which keeps panel text in step with the label drawn
     * on the slice.
     */
    @Redirect(
            method = "drawPanel",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/dragonminez/client/gui/radial/RadialNode;label(Lcom/dragonminez/common/stats/StatsData;)Lnet/minecraft/network/chat/Component;"),
            remap = false)
    private Component noeabosses$drawCorrectPanelLabel(RadialNode node, StatsData stats) {
        return correctedLabel(node, stats);
    }

    /**
     * A created form whose flag is false does not stop the search; it goes on to the stack checks
     * below.
     */
    private static Component correctedLabel(RadialNode node, StatsData stats) {
        // The original label is computed up front and is the fallback for every path that finds no
        // override.
        Component defaultLabel = node.label(stats);
        // orderKey is lowercased so the substring checks below ignore case.
        String key = node.orderKey().toLowerCase(Locale.ROOT);
        // V090Data is keyed by the m_20148_ value of the player, so this branch needs both stats
        // and a player.
        if (key.contains("createdforms") && stats != null && stats.getPlayer() != null) {
            V090Data data = V090ClientState.get(stats.getPlayer().m_20148_());
            // A key containing "createdform2" uses the second slot, and any other "createdforms"
            // key uses the first. So "createdforms.createdform2" reads customForm2Name.
            if (key.contains("createdform2")) {
                if (data.customForm2Created) {
                    return Component.m_237113_(data.customForm2Name);
                }
            } else if (data.customFormCreated) {
                return Component.m_237113_(data.customFormName);
            }
        }
        // Only nodes that are FormSelectNodeAccessor and report noeabosses$isStack get the group
        // and form checks; anything else keeps its default.
        if (!(node instanceof FormSelectNodeAccessor formNode)
                || !formNode.noeabosses$isStack()) {
            return defaultLabel;
        }

        String group = normalize(formNode.noeabosses$getGroup());
        String form = normalize(formNode.noeabosses$getForm());
        if ("ultrainstinct".equals(group)) {
            if ("sign".equals(form)) {
                // These two labels are plain literals, not translation keys, and the choice
                // depends on TrueUltraInstinct.unlocked for these stats.
                return Component.m_237113_(
                        TrueUltraInstinct.unlocked(stats)
                                ? "True Ultra Instinct"
                                : "Ultra Instinct -Sign-");
            }
            if ("mastered".equals(form)) {
                return Component.m_237115_("gui.noeabosses.radial.ultrainstinct.mastered");
            }
        }
        if ("ultraego".equals(group) && "mastered".equals(form)) {
            return Component.m_237115_("gui.noeabosses.radial.ultraego.mastered");
        }
        // stats is checked again because the stack path can be reached with null stats when the
        // node is not a created form.
        if ("godkienhancement".equals(group) && "enhancewithgodki".equals(form)
                && stats != null && stats.getCharacter() != null) {
            com.dragonminez.common.stats.character.Character character = stats.getCharacter();
            GodKiVariantLedger.Entry entry = GodKiVariantLedger.find(
                    character.getRaceName(), character.getActiveFormGroup(), character.getActiveForm());
            // A combination of race, active group and form that the ledger does not know gives
            // null, and the default label is kept.
            if (entry != null) {
                return Component.m_237113_(entry.enhancedName());
            }
        }
        return defaultLabel;
    }

    /**
     * null becomes the empty string, so the comparisons against literals fail instead of throwing.
     */
    private static String normalize(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
