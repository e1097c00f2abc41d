package com.dramenix.noeabosses;

/**
 * Lock-on turn factor that grows linearly with a physical scale above 1, capped at 1.
 */
public final class SizeAwareLockOnPolicy {
	private static final float DMZ_BASE_TURN_FACTOR = 0.15F;

	public static float turnFactor(float physicalScale) {
		if (!Float.isFinite(physicalScale) || physicalScale <= 1.0F) return DMZ_BASE_TURN_FACTOR;
		return Math.min(1.0F, DMZ_BASE_TURN_FACTOR * physicalScale);
	}

	private SizeAwareLockOnPolicy() {}
}
