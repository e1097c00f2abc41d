/*
 * Turns one subject's render samples into fade steps. Repeat calls in the same frame add 0.
 * Consecutive frames add 0.3 per elapsed second, with time capped at 0.5 s, so 20 ms gives 0.006.
 * Any gap, or the first call, gives 0.005.
 */
package com.dramenix.noeabosses.client;

/** Converts consecutive render timestamps into capped fade increments. */
public final class NativeAuraFadeClock {
    public record Sample(boolean continuous, float increment) {}

    private long lastFrame = Long.MIN_VALUE;
    private long lastNanos;

    public Sample sample(final long frame, final long nanos) {
        if (frame == lastFrame) return new Sample(true, 0F);
        var continuous = lastFrame != Long.MIN_VALUE && frame == lastFrame + 1;
        var increment = continuous
                ? (float) (Math.max(0D, Math.min(0.5D, (nanos - lastNanos) / 1_000_000_000D)) * 0.3D)
                : 0.005F;
        lastFrame = frame;
        lastNanos = nanos;
        return new Sample(continuous, increment);
    }
}
