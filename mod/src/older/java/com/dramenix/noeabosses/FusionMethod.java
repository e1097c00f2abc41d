/*
 * Lists the fusion methods, each with a text id, a default duration and flags for same-race,
 * permanent and band rules. parse turns free text into a constant and falls back to DANCE.
 */
package com.dramenix.noeabosses;

import java.util.Locale;

public enum FusionMethod {
    DANCE("dance", 18000L, true, false, false),
    POTARA("potara", 36000L, false, true, false),
    ARM_BAND("arm_band", 18000L, false, false, true),
    FIVE_WAY("five_way", 18000L, false, false, true);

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
     * Trims, lowercases and turns hyphens into underscores, then matches either the id or the
     * constant name. For example, " Arm-Band " becomes "arm_band" and gives ARM_BAND. Null or
     * unmatched text gives DANCE.
     */
    public static FusionMethod parse(String value) {
        if (value == null) return DANCE;
        String normalized = value.trim().toLowerCase(java.util.Locale.ROOT).replace('-', '_');
        for (FusionMethod method : values()) {
            if (method.id.equals(normalized) || method.name().equalsIgnoreCase(normalized)) return method;
        }
        return DANCE;
    }
}
