/*
 * Picks at most one hair tint per call. A form tint with positive strength wins outright.
 * Otherwise an aura tint is applied at a fifth of its fade, so fade 0.5 gives 0.1. With neither,
 * color is left as it is.
 */
package com.dramenix.noeabosses.client;

public final class NativeHairTintPolicy {
    @FunctionalInterface
    public interface TintOperation { void apply(float[] base, float[] tint, float fraction); }

    private NativeHairTintPolicy() { }

    public static void apply(final float[] color, final float[] formTint, final float formStrength,
                             final float[] auraTint, final float auraFade,
                             final TintOperation nativeForm, final TintOperation nativeAura) {
        if (formTint != null && formStrength > 0F)
            nativeForm.apply(color, formTint, formStrength);
        else if (auraTint != null && auraFade > 0F)
            nativeAura.apply(color, auraTint, 0.2F * auraFade);
    }
}
