/*
 * Takes a target's offset in camera space and returns a screen point, its angle from the screen
 * centre, and whether it was clamped or lies behind the camera. Non-finite input or an empty
 * screen gives null.
 */
package com.dramenix.noeabosses.sense;

/** Projects a sensed target onto the screen, clamping off-screen targets to the edge. */
public final class SensePingPolicy {
	public record Point(double x, double y, double angle, boolean edge, boolean behind) {
	}

	public static Point project(double right, double up, double forward, double verticalFov,
		int width, int height) {
		if (!Double.isFinite(right + up + forward + verticalFov) || width < 1 || height < 1)
			return null;
		double halfW = width * 0.5, halfH = height * 0.5;
		// Field of view is clamped to 30..140 degrees. At 70 degrees and height 480, scale = 240 /
		// tan(35°) ≈ 343, so a target 1 right and 10 forward sits about 34 px right of centre.
		double fov = Math.toRadians(Math.max(30, Math.min(140, verticalFov)) * 0.5);
		double scale = halfH / Math.tan(fov);
		// A target behind the camera still gets a stable projection; the behind
		// flag tells the display which way it lies.
		double x = (right * scale) / Math.max(0.01, Math.abs(forward));
		double y = (-up * scale) / Math.max(0.01, Math.abs(forward));
		double margin = 34, topMargin = 64;
		double maxX = Math.max(1, halfW - margin), maxY = Math.max(1, halfH - topMargin);
		boolean edge = forward <= 0.01 || Math.abs(x) > maxX || Math.abs(y) > maxY;
		if (edge) {
			if (Math.abs(x) + Math.abs(y) < 0.001)
				y = maxY; // no screen direction: default to the lower edge
			// Scaling both axes by the smaller ratio pushes the point onto the inset rectangle
			// while keeping its direction.
			double factor = Math.min(maxX / Math.max(0.0001, Math.abs(x)),
				maxY / Math.max(0.0001, Math.abs(y)));
			x *= factor;
			y *= factor;
		}
		return new Point(halfW + x, halfH + y, Math.atan2(y, x), edge, forward <= 0.01);
	}

	private SensePingPolicy() {
	}
}
