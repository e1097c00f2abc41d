package com.dramenix.noeabosses;

/** Decides whether dodge cues are accepted and when they expire. */
public final class DodgeCuePolicy {
    public static final int MIN_DURATION = 4;
    public static final int MAX_DURATION = 20;
    public static final long MAX_AGE_TICKS = 40L;
    public static final long MAX_FUTURE_TICKS = 10L;
    /** Visual playback runs this much faster than the cue's tick duration. */
    public static final double VISUAL_SPEED_MULTIPLIER = 1.5D;
    public static final int AFTERIMAGE_EXTRA_TICKS = 20;

    private DodgeCuePolicy() {
    }

    public enum Result {
        ACCEPT,
        REPLAY,
        STALE,
        INVALID,
        CANCELLED
    }

    public static Result evaluate(
            long lastSequence,
            long currentGameTick,
            DodgeCueS2CPacket packet,
            boolean higherPriority,
            boolean actorAvailable
    ) {
        if (packet == null
                || packet.sequence() <= 0L
                || packet.durationTicks() < MIN_DURATION
                || packet.durationTicks() > MAX_DURATION
                || Math.abs(packet.side()) != 1 || packet.profile() == null) {
            return Result.INVALID;
        }
        if (packet.sequence() <= lastSequence) {
            return Result.REPLAY;
        }
        long age = currentGameTick - packet.issuedGameTick();
        if (age > MAX_AGE_TICKS || age < -MAX_FUTURE_TICKS) {
            return Result.STALE;
        }
        return higherPriority || !actorAvailable ? Result.CANCELLED : Result.ACCEPT;
    }

    public static boolean expired(long currentGameTick, DodgeCueS2CPacket packet) {
        return packet == null || currentGameTick >= packet.issuedGameTick() + packet.durationTicks();
    }

    /** Length of the visual cue in ticks, shortened by the playback speed. */
    public static double visualDurationTicks(DodgeCueS2CPacket packet) {
        return packet == null ? 0.0D : packet.durationTicks() / VISUAL_SPEED_MULTIPLIER;
    }

    /**
     * Whether the visual cue and its afterimage tail have finished.
     */
    public static boolean presentationExpired(long currentGameTick, DodgeCueS2CPacket packet) {
        return packet == null
                || currentGameTick >= packet.issuedGameTick() + visualDurationTicks(packet) + AFTERIMAGE_EXTRA_TICKS;
    }
}
