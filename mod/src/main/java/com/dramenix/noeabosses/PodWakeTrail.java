/*
 * Keeps a pod's wake as a trail of at most 64 points, each no more than 60 ticks old, built from
 * successive positions. side gives the sideways vector for drawing a ribbon between two trail
 * points.
 */
package com.dramenix.noeabosses;

import java.util.ArrayDeque;

import net.minecraft.world.phys.Vec3;

public final class PodWakeTrail {
    public record Point(Vec3 position, int tick) {}
    private final ArrayDeque<Point> points = new ArrayDeque<>();

    public Iterable<Point> points() { return points; }
    public int size() { return points.size(); }
    public void clear() { points.clear(); }

    public void prune(int tick) { while (!points.isEmpty() && tick - points.getFirst().tick() > 60) points.removeFirst(); }

    public boolean sample(Vec3 previous, Vec3 current, int tick) {
        prune(tick);
        // A jump over 128 blocks (16384 squared), either between the two positions or from the
        // trail's end, discards the whole trail and reports no sample.
        if (previous.m_82557_(current) > 16_384.0 || !points.isEmpty() && points.getLast().position.m_82557_(previous) > 16_384.0) { clear(); return false; }
        if (previous.m_82557_(current) < 1.0e-4) return false;
        // The previous position is appended and current is not. A point that repeats the last one
        // is skipped.
        if (points.isEmpty() || points.getLast().position.m_82557_(previous) > 1.0e-4) points.addLast(new Point(previous, tick));
        while (points.size() > 64) points.removeFirst();
        return true;
    }

    /** Stable screen-space side vector derived from the direction and the observer. */
    public static Vec3 side(Vec3 from, Vec3 to, Vec3 cameraUp) {
        Vec3 tangent = to.m_82546_(from).m_82541_();
        Vec3 toCamera = from.m_82549_(to).m_82541_();
        Vec3 side = tangent.m_82537_(toCamera);
        // When the cross product is near zero, the side falls back to cameraUp and then to the x
        // axis, so a normalisable vector is returned.
        if (side.m_82556_() < 1.0e-6) side = tangent.m_82537_(cameraUp);
        if (side.m_82556_() < 1.0e-6) side = tangent.m_82537_(new Vec3(1, 0, 0));
        return side.m_82541_();
    }
}
