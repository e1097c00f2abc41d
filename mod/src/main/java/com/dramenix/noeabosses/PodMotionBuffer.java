/*
 * Turns irregular pod motion samples into a steady playback stream. accept keeps at most 32
 * samples in strictly rising tick order and starts a fractional cursor two ticks behind the first
 * sample. Each advance call moves that cursor about one tick, then interpolates between the two
 * samples around it or extrapolates from the oldest one.
 */
package com.dramenix.noeabosses;

import java.util.ArrayDeque;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class PodMotionBuffer {
    private final ArrayDeque<PodMotionPacket> samples = new ArrayDeque<>();
    private double cursor = Double.NaN;

    public void accept(PodMotionPacket sample) {
        if (!samples.isEmpty() && sample.tick() <= samples.getLast().tick()) return;
        samples.addLast(sample);
        // Starting the cursor two ticks back leaves room to interpolate before newer samples
        // arrive. Older, duplicate or equal ticks were already rejected above.
        if (Double.isNaN(cursor)) cursor = sample.tick() - 2L; while (samples.size() > 32) samples.removeFirst();
    }

    public PodMotionPacket advance() {
        if (samples.isEmpty()) return null;
        PodMotionPacket latest = samples.getLast();
        // The step grows with backlog, bounded by 0.85 and 1.15. Three ticks behind gives 1.0, ten
        // behind gives 1.245 and is held at 1.15, and zero behind gives 0.895.
        double backlog = latest.tick() - cursor; cursor += Mth.m_14008_(1.0 + (backlog - 3.0) * .035, .85, 1.15);
        // While the latest sample is active the cursor may run at most two ticks past it;
        // otherwise it may not pass it at all.
        cursor = Math.min(cursor, latest.tick() + (latest.active() ? 2 : 0));
        while (samples.size() > 1 && samples.stream().skip(1).findFirst().orElseThrow().tick() <= cursor) samples.removeFirst();
        PodMotionPacket first = samples.getFirst();
        PodMotionPacket second = samples.stream().skip(1).findFirst().orElse(null);
        if (second == null || cursor <= first.tick()) {
            double extrapolate = Math.max(0, Math.min(2, cursor - first.tick()));
            Vec3 pos = first.position().m_82549_(first.velocity().m_82490_(first.active() ? extrapolate : 0));
            return new PodMotionPacket(first.entity(), (long) cursor, pos, first.velocity(), first.yaw(), first.pitch(), first.active() || cursor < first.tick());
        }
        float t = (float) Mth.m_14008_((cursor - first.tick()) / (second.tick() - first.tick()), 0, 1);
        return new PodMotionPacket(first.entity(), (long) cursor, first.position().m_165921_(second.position(), t), first.velocity().m_165921_(second.velocity(), t),
                Mth.m_14189_(t, first.yaw(), second.yaw()), Mth.m_14179_(t, first.pitch(), second.pitch()), true);
    }
}
