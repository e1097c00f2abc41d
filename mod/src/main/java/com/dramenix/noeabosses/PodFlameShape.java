/*
 * Describes a flame as seven rings of thirty-two points, with AXIS giving each ring's place along
 * the axis and RADIUS its base size. point adds per-side spikes, a time ripple and a fade to those
 * bases, and smoothDirection eases the axis the shape is drawn along toward the current movement.
 */
package com.dramenix.noeabosses;

import net.minecraft.world.phys.Vec3;

/** Seven deterministic thirty-two sided rings along the flame's axis. */
public final class PodFlameShape {
    public static final int SIDES = 32, RINGS = 7;

    private static final double[] AXIS = {1.02, .70, .06, -.72, -1.45, -2.45, -3.70};
    private static final double[] RADIUS = {.08, .80, 1.10, 1.14, 1.02, .65, .06};

    public record Point(Vec3 position, Vec3 radial, float fade) {}

    public static Point point(int ring, int side, float age) {
        // floorMod wraps any side index into 0..31, so side -1 becomes 31 and side 33 becomes 1.
        int s = Math.floorMod(side, SIDES);
        double angle = s * Math.PI * 2.0 / SIDES;
        double noise = .5 + .5 * Math.sin(s * 2.39996323);
        double ripple = Math.sin(age * .23 + s * 1.7) * .028;
        // ring must lie in 0..6 or the arrays throw. Rings 0 to 2 get no shoulder, and rings 3 to
        // 6 ramp through 0.25, 0.5, 0.75 and 1.0, which scales both the axial offset and the
        // ripple.
        double shoulders = ring < 3 ? 0.0 : (ring - 2) / 4.0;
        double offset = s % 2 == 0 ? 1.25 + .8 * noise : -.38;
        offset *= shoulders;
        double radius = RADIUS[ring] * (1.0 + ripple * shoulders);
        if (ring == 3 || ring == 4) radius *= s % 2 == 0 ? 1.17 + .08 * noise : .88;
        if (ring == 6) radius = s % 2 == 0 ? .28 + .22 * noise : .02;
        Vec3 radial = new Vec3(Math.cos(angle), Math.sin(angle), 0);
        return new Point(radial.m_82490_(radius).m_82520_(0, 0, AXIS[ring] - offset), radial,
                ring == 6 ? 0f : ring == 5 ? .5f : 1f);
    }

    /** Symmetry axis; motion changes rotation smoothly only when speed is meaningful. */
    public static Vec3 smoothDirection(Vec3 previous, Vec3 movement) {
        if (movement.m_82556_() < 1.0E-4) return previous;
        Vec3 target = movement.m_82541_();
        if (previous.m_82556_() < .5 || previous.m_82526_(target) < -.5) return target;
        return previous.m_165921_(target, .35).m_82541_();
    }

    private PodFlameShape() {}
}
