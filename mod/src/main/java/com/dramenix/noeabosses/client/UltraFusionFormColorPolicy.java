package com.dramenix.noeabosses.client;

/**
 * A live form hair colour, when present, overrides the saved hair, secondary hair and
 * tail tints; the stack form takes precedence over the regular form.
 */
public final class UltraFusionFormColorPolicy {
    private UltraFusionFormColorPolicy() {}

    public static Colors resolve(int hair, int hairSecondary, int tail, Integer activeFormColor,
            Integer activeStackFormColor) {
        Integer form = activeStackFormColor != null ? activeStackFormColor : activeFormColor;
        if (form == null) return new Colors(hair, hairSecondary, tail);
        int rgb = form & 0xFFFFFF;
        return new Colors(rgb, rgb, rgb);
    }

    public record Colors(int hair, int hairSecondary, int tail) {
        public Colors {
            hair &= 0xFFFFFF;
            hairSecondary &= 0xFFFFFF;
            tail &= 0xFFFFFF;
        }
    }
}
