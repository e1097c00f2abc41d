// Stand-in for Minecraft's Mth: the game's math helpers (clamps, lerps, angle wrapping, floor and ceil)
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    /** sin */
    public static float m_14031_(float value) {
        return (float) Math.sin(value);
    }

    /** cos */
    public static float m_14089_(float value) {
        return (float) Math.cos(value);
    }

    /** floor(double) */
    public static int m_14107_(double value) {
        int truncated = (int) value;
        return value < truncated ? truncated - 1 : truncated;
    }

    /** ceil(double) */
    public static int m_14165_(double value) {
        int truncated = (int) value;
        return value > truncated ? truncated + 1 : truncated;
    }

    /** clamp(int, int, int) */
    public static int m_14045_(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    /** clamp(float, float, float) */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(double, double, double) */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** lerp(float, float, float) */
    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    /** lerp(double, double, double) */
    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    /** rotLerp: interpolates along the shorter way round */
    public static float m_14189_(float delta, float start, float end) {
        return start + delta * m_14177_(end - start);
    }

    /** wrapDegrees(float) into [-180, 180) */
    public static float m_14177_(float degrees) {
        float wrapped = degrees % 360.0F;
        if (wrapped >= 180.0F) {
            wrapped -= 360.0F;
        }
        if (wrapped < -180.0F) {
            wrapped += 360.0F;
        }
        return wrapped;
    }

    /** wrapDegrees(double) into [-180, 180) */
    public static double m_14175_(double degrees) {
        double wrapped = degrees % 360.0D;
        if (wrapped >= 180.0D) {
            wrapped -= 360.0D;
        }
        if (wrapped < -180.0D) {
            wrapped += 360.0D;
        }
        return wrapped;
    }

    /** atan2 */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }
}
