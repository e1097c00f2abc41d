/*
 * Runs after the shared bone visibility pass and hides extra bones for characters that
 * FormTailSupport.isNativeMajin or CustomFormVisualIdentity.majinAndroid accepts. Stats come from
 * the player's capability, and a player without it is left alone. Majin androids lose body_layer,
 * tail1m and tail1. Other accepted characters lose only the two tail bones, unless their group or
 * form names Janemba. Because this runs at RETURN, what it hides overrides the visibility the
 * handler just set.
 */
package com.dramenix.noeabosses.mixin.client;

import com.dramenix.noeabosses.CustomFormVisualIdentity;
import com.dramenix.noeabosses.FormTailSupport;
import com.dragonminez.client.util.BoneVisibilityHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import java.util.Locale;

import net.minecraft.client.player.AbstractClientPlayer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@Mixin(value = BoneVisibilityHandler.class, remap = false)
public abstract class MajinMimicTailMixin {
    @Inject(method = "updateVisibility", at = @At("RETURN"), remap = false, require = 1)
    private static void noeabosses$applyTailPreference(
            final @NotNull BakedGeoModel bakedModel, final @NotNull AbstractClientPlayer player,
            final @Nullable GeoRenderLayer<?> renderLayer, final @NotNull CallbackInfo callback
    ) {
        StatsProvider.get(StatsCapability.INSTANCE, player).ifPresent(statsRaw -> {
            final var stats = (StatsData) statsRaw;
            final var character = stats.getCharacter();
            final boolean nativeMajin = FormTailSupport.isNativeMajin(character);
            final boolean majinAndroid = CustomFormVisualIdentity.majinAndroid(character);
            // Characters matching neither check keep the visibility the handler chose.
            if (!nativeMajin && !majinAndroid) return;

            final var activeGroup = CustomFormVisualIdentity.group(character);
            final var activeForm = CustomFormVisualIdentity.form(character);
            // The Janemba skip comes before the android branch, so a character passing both checks
            // with a Janemba group or form keeps every bone.
            if (nativeMajin && (containsJanemba(activeGroup) || containsJanemba(activeForm))) return;
            if (majinAndroid) {
                setHidden(bakedModel, "body_layer", true);
                setHidden(bakedModel, "tail1m", true);
                setHidden(bakedModel, "tail1", true);
                return;
            }

            setHidden(bakedModel, "tail1", true);
            setHidden(bakedModel, "tail1m", true);
        });
    }

    /**
     * A bone name missing from the model is skipped; otherwise the bone's children and its whole
     * subtree get the given state.
     */
    private static void setHidden(final BakedGeoModel model, final String name, final boolean hidden) {
        model.getBone(name).ifPresent(tail -> {
            tail.setChildrenHidden(hidden);
            BoneVisibilityHandler.setHiddenRecursive(tail, hidden);
        });
    }

    /**
     * Null never matches; the match ignores case and can sit anywhere, so "Super Janemba" counts.
     */
    private static boolean containsJanemba(final String value) {
        return value != null && value.toLowerCase(Locale.ROOT).contains("janemba");
    }
}
