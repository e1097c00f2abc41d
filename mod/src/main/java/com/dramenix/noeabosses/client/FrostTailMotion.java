/*
 * Computes swing angles for each of six tail segments from elapsed animation time. Each X angle
 * swings around 10 degrees on a fast wave (180 degrees per second), and each Y angle follows a
 * slower wave (100 degrees per second). Phase lags and amplitudes grow from segment 1 toward
 * segment 5, so the motion trails down the chain.
 */
package com.dramenix.noeabosses.client;

final class FrostTailMotion {
    private FrostTailMotion() {
    }

    static Rotation rotation(int segment, float animationSeconds) {
        float fastDegrees = animationSeconds * 180.0f;
        float slowDegrees = animationSeconds * 100.0f;
        // At 0.5 seconds, fast is 90 and slow is 50. Segment 2 then gets x = 10 - 8 * sin 60 ≈
        // 3.07 and y = 25 * cos(-10) ≈ 24.62.
        return switch (segment) {
            case 1 -> new Rotation(10.0f + sinDegrees(fastDegrees + 30.0f), 22.0f * cosDegrees(slowDegrees));
            case 2 -> new Rotation(10.0f - 8.0f * sinDegrees(fastDegrees - 30.0f),
                25.0f * cosDegrees(slowDegrees - 60.0f));
            case 3 -> new Rotation(10.0f - 10.0f * sinDegrees(fastDegrees - 60.0f),
                28.0f * cosDegrees(slowDegrees - 90.0f));
            case 4 -> new Rotation(10.0f - 12.0f * sinDegrees(fastDegrees - 90.0f),
                31.0f * cosDegrees(slowDegrees - 120.0f));
            case 5 -> new Rotation(10.0f - 14.0f * sinDegrees(fastDegrees - 120.0f),
                34.0f * cosDegrees(slowDegrees - 150.0f));
            case 6 -> new Rotation(10.0f - 5.0f * sinDegrees(fastDegrees - 120.0f),
                22.0f * cosDegrees(slowDegrees - 150.0f));
            // Only segments 1 through 6 are valid; any other value throws instead of returning a
            // neutral rotation.
            default -> throw new IllegalArgumentException("Frost tail segment must be 1..6");
        };
    }

    private static float sinDegrees(float value) {
        return (float) Math.sin(Math.toRadians(value));
    }

    private static float cosDegrees(float value) {
        return (float) Math.cos(Math.toRadians(value));
    }

    /**
     * Both angles are in degrees, and the record does no range checks.
     */
    record Rotation(float xDegrees, float yDegrees) {
    }
}
