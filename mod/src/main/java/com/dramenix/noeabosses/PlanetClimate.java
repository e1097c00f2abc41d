package com.dramenix.noeabosses;

/** Local planet weather sampled from seed, time and biome. */
public final class PlanetClimate {
    public enum Weather { CLEAR, HEAT, COLD, WIND, DUST }
    public record State(Weather weather, float intensity) {}

    public static State sample(long seed, long gameTime, boolean moon, int biome) {
        if (moon) return new State(Weather.CLEAR, 0.0F);
        long offset = Math.floorMod(seed, 7200L);
        double day = Math.floorMod(gameTime + offset, 7200L) / 7200.0D;
        // Weather is active during the positive half of a sine cycle offset per seed.
        float activity = (float) Math.max(0.0D, Math.sin((day - 0.25D) * Math.PI * 2.0D));
        if (activity < 0.05F) return new State(Weather.CLEAR, 0.0F);
        long period = Math.floorDiv(gameTime + offset, 7200L);
        Weather weather = switch (biome) {
            case 4, 5 -> Weather.COLD;
            case 2, 3 -> (period % 2L == 0L ? Weather.DUST : Weather.HEAT);
            case 7 -> Weather.HEAT;
            default -> Weather.WIND;
        };
        return new State(weather, activity);
    }
    private PlanetClimate() {}
}
