/*
 * Maps an Evil Eye form number, clamped to 0–3, to size, reach and muscle multipliers, with each
 * form doubling the base scale. physicalScale merges the eye scale with a bounded fusion scale,
 * and the reach helpers reuse it so reach grows with physical size. The "amount" helpers subtract
 * 1 to turn a multiplier into the bonus a multiplicative modifier expects.
 */
package com.dramenix.noeabosses;

/** Shared scale rules for the Evil Eye forms. */
public final class EvilEyeScale {
    public static final int MAX_POWER = 1000;
    public static final int MAX_FORM = 3;

    public static int clampForm(int form) {
        // Out-of-range input is pinned, e.g. -2 becomes 0 and 7 becomes 3, so every switch below
        // lands on a defined case.
        return Math.max(0, Math.min(MAX_FORM, form));
    }

    public static float scaleForForm(int form) {
        return switch (clampForm(form)) {
            case 1 -> 2.0f;
            case 2 -> 4.0f;
            case 3 -> 8.0f;
            default -> 1.0f;
        };
    }

    /**
     * An active eye form and the fusion scale combine: the larger of the two becomes the
     * effective scale. The fusion scale is clamped to 0.75 - 2.0.
     */
    public static float physicalScale(boolean evilEyeActive, int form, float fusionScale) {
        float eyeScale = evilEyeActive ? scaleForForm(form) : 1.0f;
        float bounded = Math.max(0.75f, Math.min(2.0f, fusionScale));
        // Example: form 2 active with fusion 1.5 gives max(4.0, 1.5) = 4.0. With the eye inactive
        // and fusion 3.0, the bounded 2.0 is used. An eye scale of 1.0 never overrides fusion, so
        // a 0.75 fusion can still shrink the player.
        return eyeScale > 1.0f ? Math.max(eyeScale, bounded) : bounded;
    }

    public static double reachMultiplierForForm(int form) {
        return scaleForForm(form);
    }

    public static double reachMultiplier(boolean evilEyeActive, int form, float fusionScale) {
        return physicalScale(evilEyeActive, form, fusionScale);
    }

    public static double reachAttributeAmountForForm(int form) {
        // Form 3 gives 8.0 - 1.0 = 7.0, and form 0 gives 0.0.
        return reachMultiplierForForm(form) - 1.0;
    }

    public static double reachAttributeAmount(boolean evilEyeActive, int form, float fusionScale) {
        // This can be negative: with the eye inactive and fusion 0.75, the result is -0.25.
        return reachMultiplier(evilEyeActive, form, fusionScale) - 1.0;
    }

    public static float armMuscleForForm(int form) {
        return switch (clampForm(form)) {
            case 1 -> 1.28f;
            case 2 -> 1.65f;
            case 3 -> 2.10f;
            default -> 1.0f;
        };
    }

    public static float bodyMuscleForForm(int form) {
        return switch (clampForm(form)) {
            case 1 -> 1.18f;
            case 2 -> 1.42f;
            case 3 -> 1.78f;
            default -> 1.0f;
        };
    }

    private EvilEyeScale() {
    }
}
