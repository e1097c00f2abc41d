/*
 * Detects a sudden rise in one entity's power from regular samples. It needs 40 ticks of steady
 * readings to arm, then fires once when power jumps well above the lowest sample of the last 20
 * ticks. After firing it disarms and waits through a 100-tick cooldown. A gap of more than 10
 * ticks between samples restarts it.
 */
package com.dramenix.noeabosses.sense;

import java.util.ArrayDeque;

public final class SurgeWindow {
    private record Sample(long tick, double power) {}

    private final ArrayDeque<Sample> samples = new ArrayDeque<>();
    private long first = -1;
    private long last = -1;
    private long quietSince;
    private long cooldownUntil;
    private double lastPower;
    private boolean armed;

    public boolean sample(long tick, double raw, double observerPower) {
        double power = SensePolicy.sane(raw);
        // Restart the window after a gap or when time goes backwards
        if (last < 0 || tick <= last || tick - last > 10L) {
            samples.clear();
            quietSince = tick;
            first = tick;
            armed = false;
            lastPower = power;
        }
        // A change larger than 10 or 3.5% of the larger value resets the quiet timer: 1000 to 1040
        // (limit 36.4) resets it, while 1000 to 1030 does not.
        if (Math.abs(power - lastPower) > Math.max(10.0D, Math.max(power, lastPower) * 0.035D)) quietSince = tick;
        while (!samples.isEmpty() && tick - samples.peekFirst().tick > 20L) samples.removeFirst();
        // The baseline is the lowest power kept in the last 20 ticks, or the current power when no
        // samples are kept.
        double base = samples.stream().mapToDouble(Sample::power).min().orElse(power);
        // For example, with base 500 and observer power 2000, firing needs power of at least 800
        // and a rise of at least 200, the larger of 100 and 10% of 2000.
        boolean fire = armed
                && tick >= cooldownUntil
                && power >= Math.max(1.0D, base) * 1.6D
                && power - base >= Math.max(100.0D, SensePolicy.sane(observerPower) * 0.1D);
        if (fire) {
            armed = false;
            cooldownUntil = tick + 100L;
            quietSince = tick;
        } else if (!armed && tick - first >= 40L && tick - quietSince >= 40L && tick >= cooldownUntil) {
            armed = true;
            samples.clear();
        }
        samples.addLast(new Sample(tick, power));
        last = tick;
        lastPower = power;
        return fire;
    }
}
