package com.dramenix.noeabosses;

import java.util.Locale;

/** How native DragonMineZ Fusion requests map to managed Fusion methods. */
public final class NativeFusionPolicy {
    private NativeFusionPolicy() {}

    /**
     * METAMORU is the dance, or the arm-band Fusion when both wear a band; POTHALA is the Potara;
     * a native Medi-Bug Beetle Fusion is BEETLE. Anything else gives null and stays native.
     */
    public static FusionMethod method(String dmzFusionType, boolean bothWearArmBand) {
        if (dmzFusionType == null) return null;
        String type = dmzFusionType.toUpperCase(Locale.ROOT);
        if (type.equals("METAMORU")) return bothWearArmBand ? FusionMethod.ARM_BAND : FusionMethod.DANCE;
        if (type.equals("POTHALA") || type.equals("POTARA")) return FusionMethod.POTARA;
        if (type.contains("BEETLE")) return FusionMethod.BEETLE;
        return null;
    }

    /** The native Fusion length in seconds as ticks; without a positive length the Beetle default applies. */
    public static long beetleDurationTicks(double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0.0D) return FusionMethod.BEETLE.defaultDuration();
        return (long) Math.min(Long.MAX_VALUE / 2.0D, Math.ceil(seconds * 20.0D));
    }

    /** Potara earrings reach 24 blocks; every other method needs the partners within 6. */
    public static double maximumRange(FusionMethod method) {
        return method == FusionMethod.POTARA ? 24.0D : 6.0D;
    }
}
