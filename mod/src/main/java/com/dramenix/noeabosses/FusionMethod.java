/*
 * Lists the fusion methods with an identifier, a default duration in ticks and three rule flags,
 * and resolves free-form text to one of them.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

public enum FusionMethod {
    DANCE("dance", 18_000L, true, false, false),
    POTARA("potara", 36_000L, false, true, false),
    ARM_BAND("arm_band", 18_000L, false, false, true),
    FIVE_WAY("five_way", 18_000L, false, false, true),
    BEETLE("beetle", 36_000L, false, false, false);

    private final String id;
    private final long defaultDuration;
    private final boolean sameRaceRequired;
    private final boolean supportsPermanent;
    private final boolean requiresBand;

    FusionMethod(String id, long defaultDuration, boolean sameRaceRequired,
                 boolean supportsPermanent, boolean requiresBand) {
        this.id = id;
        this.defaultDuration = defaultDuration;
        this.sameRaceRequired = sameRaceRequired;
        this.supportsPermanent = supportsPermanent;
        this.requiresBand = requiresBand;
    }

    public String id() { return id; }
    public long defaultDuration() { return defaultDuration; }
    public boolean sameRaceRequired() { return sameRaceRequired; }
    public boolean supportsPermanent() { return supportsPermanent; }
    public boolean requiresBand() { return requiresBand; }

    /**
     * This lookup never fails: null or unknown text yields DANCE. Input is trimmed, lowercased and
     * has hyphens turned into underscores, then compared with each id or constant name. So
     * "Arm-Band" resolves to ARM_BAND, but "arm band" falls back to DANCE because spaces are not
     * converted.
     */
    public static FusionMethod parse(String value) {
        if (value == null) return DANCE;
        String normalized = value.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        for (FusionMethod method : values()) {
            if (method.id.equals(normalized) || method.name().equalsIgnoreCase(normalized)) return method;
        }
        return DANCE;
    }
}
