// Stand-in for Minecraft's RandomSource: random numbers backed by java.util.Random
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create() */
    static RandomSource m_216327_() {
        return new JavaRandomSource(new Random());
    }

    /** create(long) */
    static RandomSource m_216335_(long seed) {
        return new JavaRandomSource(new Random(seed));
    }

    /** nextInt(int) */
    int m_188503_(int bound);

    default int nextInt(int bound) {
        return m_188503_(bound);
    }

    /** nextBoolean */
    boolean m_188499_();

    /** nextFloat */
    float m_188501_();

    /** nextDouble */
    double m_188500_();

    default double nextDouble() {
        return m_188500_();
    }

    /** nextGaussian */
    double m_188583_();

    /** Stand-in for the game's plain random source. */
    final class JavaRandomSource implements RandomSource {
        private final Random random;

        JavaRandomSource(Random random) {
            this.random = random;
        }

        @Override
        public int m_188503_(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public boolean m_188499_() {
            return random.nextBoolean();
        }

        @Override
        public float m_188501_() {
            return random.nextFloat();
        }

        @Override
        public double m_188500_() {
            return random.nextDouble();
        }

        @Override
        public double m_188583_() {
            return random.nextGaussian();
        }
    }
}
