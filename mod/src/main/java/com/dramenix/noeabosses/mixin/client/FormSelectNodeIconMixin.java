/*
 * Changes how radial form-select nodes are drawn and named. icon and iconTint both use
 * replacement, which picks a bundled texture and tint from the node's lower-cased group and form.
 * A tint of -1 is used for the Ultra Instinct and Ultra Ego textures, and a group colour from
 * addedFormTint for the other added forms. label runs after the native method and swaps in the
 * name True Ultra Instinct, names of custom definitions, or the local player's created form names.
 * If none applies, the node keeps its native icon, tint and label.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.TrueUltraInstinct;
import com.dramenix.noeabosses.V090Data;
import com.dramenix.noeabosses.V095CustomDefinitionNames;
import com.dramenix.noeabosses.client.V090ClientState;
import com.dragonminez.client.gui.radial.nodes.FormSelectNode;
import com.dragonminez.common.stats.StatsData;

import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = FormSelectNode.class, remap = false)
public abstract class FormSelectNodeIconMixin {
    /**
     * Textures are loaded from this mod's radial GUI folder. See icon for how each path is built.
     */
    private static final ResourceLocation UI_SIGN = icon("ultra_instinct_sign");
    private static final ResourceLocation UI_MASTERED = icon("ultra_instinct_mastered");
    private static final ResourceLocation ULTRA_EGO = icon("ultra_ego");

    /**
     * These shadowed fields are read as the node stores them. Every comparison goes through
     * normalize first, so case and null do not matter.
     */
    @Shadow @Final private String group;
    @Shadow @Final private String form;
    @Shadow @Final private String race;
    @Shadow @Final private boolean stack;

    @Inject(method = "icon", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$useSuppliedUltraIcon(StatsData stats,
                                                  CallbackInfoReturnable<ResourceLocation> callback) {
        Map.Entry<ResourceLocation, Integer> replacement = replacement();
        // When there is no replacement, the native icon method runs as usual.
        if (replacement != null) callback.setReturnValue(replacement.getKey());
    }

    @Inject(method = "iconTint", at = @At("HEAD"), cancellable = true, remap = false)
    private void noeabosses$preserveSuppliedUltraColors(StatsData stats,
                                                         CallbackInfoReturnable<Integer> callback) {
        Map.Entry<ResourceLocation, Integer> replacement = replacement();
        // Runs the same replacement lookup as icon, so the texture and tint of a node always come
        // from one entry.
        if (replacement != null) callback.setReturnValue(replacement.getValue());
    }

    @Inject(method = "label", at = @At("RETURN"), cancellable = true, remap = false)
    private void noeabosses$createdFormName(StatsData stats, CallbackInfoReturnable<Component> callback) {
        // Needs a stacked ultrainstinct/sign node and TrueUltraInstinct unlocked in the stats.
        // Otherwise the native sign label stays.
        if (stack && "ultrainstinct".equals(normalize(group))
                && "sign".equals(normalize(form)) && TrueUltraInstinct.unlocked(stats)) {
            callback.setReturnValue(Component.m_237113_("True Ultra Instinct"));
            return;
        }
        if ("noeacustomforms".equals(normalize(group))) {
            String name = V095CustomDefinitionNames.formName(race, group, form);
            if (name != null && !name.isBlank()) callback.setReturnValue(Component.m_237113_(name));
            // Returns even when no custom name was found. A noeacustomforms node then keeps its
            // native label and never falls through to the created-forms check.
            return;
        }
        if (!"createdforms".equals(normalize(group))) return;
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        if (player == null) return;
        V090Data data = V090ClientState.get(player.m_20148_());
        // A form equal to createdform2 reads the second custom name. Every other created form
        // reads the first.
        String name = "createdform2".equals(normalize(form)) ? data.customForm2Name : data.customFormName;
        if (name != null && !name.isBlank()) callback.setReturnValue(Component.m_237113_(name));
    }

    /**
     * The checks run from most to least specific. Stacked Ultra Instinct sign or mastered gets its
     * own texture. Stacked Ultra Ego sign or mastered gets ULTRA_EGO. Any node with a group tint
     * gets UI_MASTERED. For example, stack with group "UltraInstinct" and form "Sign" gives
     * UI_SIGN with tint -1, while the same pair unstacked falls through to addedFormTint.
     */
    private Map.Entry<ResourceLocation, Integer> replacement() {
        String safeGroup = normalize(group);
        String safeForm = normalize(form);
        if (stack && "ultrainstinct".equals(safeGroup)) {
            if ("sign".equals(safeForm)) return Map.entry(UI_SIGN, -1);
            if ("mastered".equals(safeForm)) return Map.entry(UI_MASTERED, -1);
        }
        if (stack && "ultraego".equals(safeGroup)
                && ("sign".equals(safeForm) || "mastered".equals(safeForm)))
            return Map.entry(ULTRA_EGO, -1);
        Integer tint = addedFormTint(safeGroup, safeForm);
        return tint == null ? null : Map.entry(UI_MASTERED, tint);
    }

    /**
     * Order matters, because the substring checks run on "group:form" before the group checks that
     * follow them. For example, "demonforms:blackfiend" gets 0x6b527c from "black", not a demon
     * colour. "extrasupermajin" is tested before "supermajin" because the shorter word is
     * contained in the longer one. demigraforms is tested first, so "demigraforms:beast" gives
     * 0x49b9d5 and not the general beast tint. null means no replacement.
     */
    private static Integer addedFormTint(String group, String form) {
        String key = group + ":" + form;
        if ("demigraforms".equals(group))
            return "beast".equals(form) ? 0x49b9d5 : "demonking".equals(form) ? 0xca4979 : 0xef6a93;
        if (key.contains("beast")) return 0xe8d5ff;
        if (key.contains("golden")) return 0xffd84d;
        if (key.contains("black")) return 0x6b527c;
        if (key.contains("orange")) return 0xff8a24;
        if (key.contains("extrasupermajin")) return 0xfff09a;
        if (key.contains("supermajin")) return 0xf4c542;
        if (key.contains("rose")) return 0xf47fc5;
        if ("demonforms".equals(group))
            return "sovereign".equals(form) ? 0x7d35a8 : "archdemon".equals(form) ? 0xbd58ce : 0xf09ad9;
        if ("sphinxianforms".equals(group))
            return "primordial".equals(form) ? 0xe5c7ff : "apex".equals(form) ? 0xb382e0 : 0x9566cc;
        if ("alienforms".equals(group))
            return "cosmic".equals(form) ? 0xc5a0f8 : "ascendant".equals(form) ? 0x62bdeb : 0x70e1be;
        if ("androidforms".equals(group)) return 0x5fd7e8;
        if ("createdforms".equals(group)) return 0xb45cff;
        if ("noeacustomforms".equals(group)) return 0x75e6ff;
        if ("majinandroidforms".equals(group)) return 0xff6ec7;
        if ("godkienhancement".equals(group)) return 0x25d8ff;
        return null;
    }

    private static ResourceLocation icon(String path) {
        // For example, "ultra_ego" becomes noeabosses:textures/gui/radial/ultra_ego.png.
        return ResourceLocation.fromNamespaceAndPath("noeabosses", "textures/gui/radial/" + path + ".png");
    }

    private static String normalize(String value) {
        // Maps null to an empty string, so a missing group or form matches none of the names.
        return value == null ? "" : value.toLowerCase(Locale.ROOT);
    }
}
