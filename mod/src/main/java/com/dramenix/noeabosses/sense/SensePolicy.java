/*
 * Holds the limits and formulas for sensing: threat tiers with hysteresis, aura radius from power,
 * aura colour from radius, and tier labels and alert sounds. sane bounds every power input to
 * 0..1e18 and maps NaN and infinities to 0.
 */
package com.dramenix.noeabosses.sense;

/** Pure Universe Sense calculations. */
public final class SensePolicy {
	public static final int SCAN_TICKS = 5;
	public static final int MAX_CANDIDATES = 128;
	public static final int MAX_SIGNALS = 24;
	public static final int MAX_MASTERS = 64;
	public static final double MAX_RANGE = 128.0, MAX_AURA_RADIUS = 48.0;

	public static double sane(double value) {
		return Double.isFinite(value) ? Math.max(0, Math.min(1.0e18, value)) : 0;
	}

	public static int threat(double enemy, double reference, int previous) {
		// The reference is floored at 1 so a zero-power observer never divides by zero.
		double ratio = sane(enemy) / Math.max(1, sane(reference));
		double[] enter = {0.65, 1.6, 5.0}, exit = enter;
		int tier = Math.max(0, Math.min(3, previous));
		// Thresholds move by a 12% margin each way. From previous 1, a ratio of 2.0 passes 1.6 ×
		// 1.12 = 1.79 and rises to 2, then stops below 5.6. It stays at 2 because 2.0 is not under
		// 1.6 / 1.12 = 1.43.
		while (tier < 3 && ratio > enter[tier] * 1.12)
			++tier;
		while (tier > 0 && ratio < exit[tier - 1] / 1.12)
			--tier;
		return tier;
	}

	public static double radius(double power, double player) {
		double absolute = sane(power), logarithmic = Math.log10(1.0 + absolute);
		double relative = absolute / Math.max(1, sane(player));
		// Both absolute power and power relative to the observer widen the aura.
		return Math.min(MAX_AURA_RADIUS,
			0.55 + 0.14 * logarithmic * logarithmic + 0.32 * Math.log1p(relative));
	}

	/** Clamps the aura radius; distance and field of view are not used. */
	public static double visibleRadius(double radius, double distance, double verticalFovDegrees) {
		if (!Double.isFinite(radius))
			return 0;
		return Math.max(0, Math.min(MAX_AURA_RADIUS, radius));
	}

	public static int auraColor(double radius) {
		int[] colors = {0x69CBFF, 0xB7F4E3, 0xFFE276, 0xFF963F, 0xFF3026};
		// Radius maps to a position 0..4 along the table, and neighbouring entries blend by the
		// fraction. Radius 5.81 gives 1.16, about 16% of the way from the second entry to the
		// third. index tops out at 3, so the last entry is reached with fraction 1.
		double scaled = Math.max(0, Math.min(4.0, (radius - 0.6) / 4.5));
		int index = Math.min(3, (int) scaled);
		double fraction = scaled - index;
		int a = colors[index], b = colors[index + 1];
		int red = (int) (((a >> 16) & 255) * (1 - fraction) + ((b >> 16) & 255) * fraction);
		int green = (int) (((a >> 8) & 255) * (1 - fraction) + ((b >> 8) & 255) * fraction);
		int blue = (int) ((a & 255) * (1 - fraction) + (b & 255) * fraction);
		return red << 16 | green << 8 | blue;
	}

	public static String label(int tier) {
		return switch (tier) {
			case 0 -> "v Weaker";
			case 1 -> "= Comparable";
			case 2 -> "! Stronger";
			default -> "!! Overwhelming";
		};
	}

	public static int alertSound(int tier) {
		return tier >= 3 ? 2 : tier == 2 ? 1 : 0;
	}

	private SensePolicy() {
	}
}
