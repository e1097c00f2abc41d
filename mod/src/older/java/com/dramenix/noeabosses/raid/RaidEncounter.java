/*
 * Runs one raid fight as a tick-driven state machine. start resets all fields and opens a 200-tick
 * countdown. advance is then called once per tick with the current targets and moves the fight
 * through FIGHT, TRANSITION, VICTORY or WIPE, casting through schedule or scheduleSignature
 * whenever tick reaches nextCast. damage applies player hits with health floors at 66% and 33%,
 * and finishPhase turns a crossed floor into the next phase. Phases 2 and 3 open with a boss
 * signature, and neither the next phase nor victory can happen until that signature resolves.
 */
package com.dramenix.noeabosses.raid;

import com.dramenix.noeabosses.V1Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class RaidEncounter {
    public enum State { LOBBY, COUNTDOWN, FIGHT, TRANSITION, VICTORY, WIPE }
    public record Target(UUID id, double x, double z) {}

    public static final int MAX_PLAYERS = 8;
    public static final int TIME_LIMIT = 14400;
    public static final int ENRAGE_AT = TIME_LIMIT * 2 / 3;

    public final RaidDifficulty difficulty;
    public final RaidBoss boss;
    private State state = State.LOBBY;
    /**
     * tick counts every advance call since start, while fightTicks only grows during FIGHT, so
     * countdowns and transitions do not use up the time limit.
     */
    private int tick, fightTicks, phase = 1, deadline, nextCast, cast, sequence, partySize;
    private double health, maxHealth, checkRemaining, checkRequired;
    private int staggerUntil, signatureEnd;
    private boolean signatureResolved = true;
    private final List<RaidAttack> attacks = new ArrayList<>();

    public RaidEncounter(RaidDifficulty difficulty) {
        this(difficulty, RaidBoss.BROLY);
    }

    public RaidEncounter(RaidDifficulty difficulty, RaidBoss boss) {
        this.difficulty = Objects.requireNonNull(difficulty);
        this.boss = Objects.requireNonNull(boss);
    }

    public double checkRemaining() { return checkRemaining; }
    public double checkRequired() { return checkRequired; }
    public int staggerUntil() { return staggerUntil; }
    public State state() { return state; }
    public int tick() { return tick; }
    public int phase() { return phase; }
    public int fightTicks() { return fightTicks; }
    public int deadline() { return deadline; }
    public double health() { return health; }
    public double maxHealth() { return maxHealth; }
    public int partySize() { return partySize; }
    public boolean enraged() { return fightTicks >= ENRAGE_AT; }
    public List<RaidAttack> attacks() { return List.copyOf(attacks); }
    public boolean terminal() { return state == State.VICTORY || state == State.WIPE; }

    public boolean start(int participants) {
        // A new run may start from the lobby or after a victory or wipe, never mid-fight, and only
        // for one to eight participants.
        if ((state != State.LOBBY && !terminal()) || participants < 1 || participants > MAX_PLAYERS) return false;
        checkRemaining = 0.0;
        checkRequired = 0.0;
        staggerUntil = 0;
        signatureEnd = 0;
        signatureResolved = true;
        tick = fightTicks = cast = sequence = 0;
        phase = 1;
        attacks.clear();
        partySize = participants;
        double configured = V1Config.value(V1Config.RAID_HEALTH);
        // Health grows 72% per extra player; four players with both multipliers at 1 get 1200 ×
        // 3.16 = 3792.
        maxHealth = 1_200.0 * configured * difficulty.health * (1.0 + .72 * (participants - 1));
        health = maxHealth;
        state = State.COUNTDOWN;
        deadline = 200;
        nextCast = 220;
        return true;
    }

    public void advance(List<Target> targets) {
        tick++;
        attacks.removeIf(a -> !a.visible(tick) && tick > a.end());
        if (state == State.LOBBY || terminal()) return;
        if (targets.isEmpty()) { wipe(); return; }
        if (state == State.COUNTDOWN && tick >= deadline) state = State.FIGHT;
        if (state == State.TRANSITION && tick >= deadline) { state = State.FIGHT; nextCast = tick + 30; }
        if (state != State.FIGHT) return;
        // When the phase's signature timer runs out it counts as resolved, and finishPhase may
        // then start the next phase or declare victory, which ends this tick's work.
        if (!signatureResolved && signatureEnd > 0 && tick >= signatureEnd) {
            signatureResolved = true;
            finishPhase();
            if (state != State.FIGHT) return;
        }
        // The limit is checked before casting, so the tick that reaches 14400 fight ticks wipes
        // instead of scheduling.
        if (++fightTicks >= TIME_LIMIT) { wipe(); return; }
        if (tick >= nextCast) schedule(targets);
    }

    public double damage(double amount) {
        if (state != State.FIGHT || !Double.isFinite(amount) || amount <= 0.0) return 0.0;
        // While a break check is pending, damage only counts toward it before the meteor lands
        if (checkRemaining > 0.0) {
            // If no meteor is still before its fire tick, the hit deals nothing toward the check
            // or the boss.
            if (attacks.stream().noneMatch(a -> a.kind() == RaidAttack.Kind.METEOR && tick < a.fire()))
                return 0.0;
            double applied = Math.min(checkRemaining, Math.min(amount, 12.0 * difficulty.health));
            checkRemaining = Math.max(0.0, checkRemaining - applied);
            if (checkRemaining == 0.0) {
                attacks.removeIf(a -> a.kind() == RaidAttack.Kind.METEOR);
                signatureResolved = true;
                // Breaking the check removes every meteor and staggers the boss for 100 ticks,
                // with no cast before the stagger ends.
                staggerUntil = tick + 100;
                nextCast = staggerUntil;
            }
            return applied;
        }
        // Hits deal 45% while any attack is active, 80% while any attack is still winding up, and
        // 150% otherwise.
        double multiplier = attacks.stream().anyMatch(a -> a.active(tick)) ? .45 : attacks.stream().anyMatch(a -> tick < a.fire()) ? .8 : 1.5;
        // Health cannot drop below the current phase threshold; the last point is held until the signature resolves
        double floor = phase == 1 ? maxHealth * .66 : phase == 2 ? maxHealth * .33 : signatureResolved ? 0.0 : 1.0;
        // With max health 10000, a 500 hit while idle becomes 150 × 1.5 = 225, then is limited to
        // what lies above the floor.
        double applied = Math.min(Math.min(amount, maxHealth * .015) * multiplier, health - floor);
        health = Math.max(floor, health - applied);
        finishPhase();
        return applied;
    }

    private void finishPhase() {
        if (!signatureResolved) return;
        if (health <= 0) {
            state = State.VICTORY;
            attacks.clear();
            deadline = tick + 1_200;
        } else if (phase < 3 && health <= maxHealth * (phase == 1 ? .66 : .33)) {
            phase++;
            state = State.TRANSITION;
            attacks.clear();
            deadline = tick + 100;
            // cast is preset so the new phase's first cast is a signature: with two signatures,
            // phase 2 gives 5 % 7 = 5, signature 0, and phase 3 gives 7 % 8 = 7, signature 1.
            cast = (phase == 2 ? 5 : 6) + (phase == 3 ? boss.signatureCount() - 1 : 0);
            signatureResolved = false;
            signatureEnd = 0;
        }
    }

    public boolean exposed() { return state == State.FIGHT && attacks.stream().noneMatch(a -> tick < a.end()); }
    public void wipe() { state = State.WIPE; attacks.clear(); deadline = tick + 1_200; }

    private void schedule(List<Target> targets) {
        int shared = phase == 1 ? 3 : phase == 2 ? 5 : 6;
        // Phase 1 cycles only the first three patterns; phases 2 and 3 put the boss's signatures
        // after the shared ones. cast is incremented here, so the angle and target picks below use
        // the new value.
        int pattern = cast++ % (shared + (phase >= 2 ? boss.signatureCount() : 0));
        if (pattern >= shared) { scheduleSignature(boss.signature(pattern - shared)); return; }
        int warning = difficulty.windup(pattern == 4 ? 100 : 65), fire = tick + warning, finish = fire + 22;
        double angle = cast * .71 % (Math.PI * 2);
        switch (pattern) {
            case 0 -> {
                int count = Math.min(targets.size(), difficulty == RaidDifficulty.STORY ? 2 : 4);
                for (int i = 0; i < count; i++) {
                    var t = targets.get((cast + i) % targets.size());
                    double r = Math.hypot(t.x, t.z);
                    // Eruptions are pulled in to radius 34; a target at (68, 0) gives scale 0.5
                    // and a disc at (34, 0).
                    double scale = r > 34.0 ? 34.0 / r : 1.0;
                    add(RaidAttack.Kind.ERUPTION, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, t.x * scale, t.z * scale, 0, 4.5, 0, 0, 26), 1.0);
                }
            }
            case 1 -> {
                int lanes = difficulty == RaidDifficulty.LEGENDARY ? 6 : 4;
                // Lanes start at the origin and are spread evenly, 90° apart for four and 60° for
                // six, rotated by the cast angle.
                for (int i = 0; i < lanes; i++) add(RaidAttack.Kind.BEAM, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.LANE, 0, 0, 2.8, 42, angle + i * Math.PI * 2 / lanes, 0, 26), 1.15);
            }
            case 2 -> {
                finish = fire + 70;
                add(RaidAttack.Kind.WAVE, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.RING, 0, 0, 1, 42, 0, 0, 3.5), 1.0);
                if (phase >= 2 && difficulty != RaidDifficulty.STORY) {
                    add(RaidAttack.Kind.WAVE, fire + 36, finish + 36, new RaidGeometry.Zone(RaidGeometry.Shape.RING, 0, 0, 1, 42, 0, 0, 3.5), 1.0);
                    finish += 36;
                }
            }
            case 3 -> add(RaidAttack.Kind.SKY, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, 0, 0, 0, 43, 0, 7, 28), 1.25);
            case 4 -> add(RaidAttack.Kind.OMEGA, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, 0, 0, 0, 29, 0, 0, 28), 1.5);
            case 5 -> add(RaidAttack.Kind.COLLAPSE, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.RING, 0, 0, 8, 43, 0, 0, 28), 1.35);
            default -> {}
        }
        // Enrage overrides difficulty: the gap after finish shrinks to 24 ticks, otherwise 70 on
        // STORY and 45 elsewhere.
        nextCast = finish + (enraged() ? 24 : difficulty == RaidDifficulty.STORY ? 70 : 45);
    }

    private void scheduleSignature(RaidAttack.Kind kind) {
        double angle = cast * .71;
        int fire = tick + difficulty.windup(90), finish = fire + 28;
        switch (kind) {
            case REQUIEM -> {
                fire = tick + 160;
                finish = fire + 24;
                add(RaidAttack.Kind.REQUIEM, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, 0, 0, 0, 8, 0, -4, 30), 1.0);
            }
            case SWORD -> {
                finish = fire + 80;
                add(RaidAttack.Kind.SWORD, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.LANE, 0, 0, 2.4, 43, angle, 0, 6), 1.5);
            }
            case RIFT -> {
                fire = tick + 240;
                finish = fire + 30;
                double a = (cast % 4) * Math.PI / 2;
                add(RaidAttack.Kind.RIFT, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.RING, Math.cos(a) * 25, Math.sin(a) * 25, 8, 80, 0, -4, 30), 1.65);
            }
            case ORBS -> {
                finish = fire + 240;
                for (int i = 0; i < 3; i++) {
                    double a = angle + i * Math.PI * 2 / 3;
                    double r = i == 1 ? 28 : 16;
                    add(RaidAttack.Kind.ORBS, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, Math.cos(a) * r, Math.sin(a) * r, 0, 3.5, a, 2, 10), 1.4);
                }
            }
            case RUSH -> {
                for (int i = 0; i < 3; i++) {
                    double a = angle + i * Math.PI / 3;
                    // Three rush lanes fire 30 ticks apart, each lasting 16 ticks; each starts 38
                    // blocks out opposite its angle and runs 76 blocks, so it passes through the
                    // origin.
                    add(RaidAttack.Kind.RUSH, fire + i * 30, fire + i * 30 +16, new RaidGeometry.Zone(RaidGeometry.Shape.LANE, -Math.cos(a) * 38, -Math.sin(a) * 38, 3, 76, a, 0, 10), 1.3);
                }
                finish = fire + 76;
            }
            case METEOR -> {
                double configured = V1Config.value(V1Config.RAID_BREAK_WINDOW);
                double solo = partySize == 1 ? V1Config.value(V1Config.RAID_SOLO_BREAK_WINDOW) : 1.0;
                // The meteor's delay comes from the break-window setting, scaled by the solo
                // setting only for a one-player party, and rounded up to whole ticks.
                fire = tick + (int) Math.ceil(configured * solo);
                finish = fire + 30;
                // Required break damage grows 60% per extra player; for three players it is 70 ×
                // 2.2 = 154 × difficulty.health, times the configured multipliers.
                checkRequired = 70.0 * difficulty.health * (1.0 + .6 * (partySize - 1))
                        * V1Config.value(V1Config.RAID_BREAK_DAMAGE)
                        * (partySize == 1 ? V1Config.value(V1Config.RAID_SOLO_BREAK_DAMAGE) : 1.0);
                checkRemaining = checkRequired;
                add(RaidAttack.Kind.METEOR, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, 0, 0, 0, 44, 0, -4, 30), 4.0);
            }
            default -> throw new IllegalArgumentException("Not a signature: " + kind);
        }
        // Only the first signature after a phase change sets signatureEnd; advance resolves the
        // phase once that tick is reached.
        if (!signatureResolved && signatureEnd == 0) signatureEnd = finish;
        // After ORBS the next cast comes 30 ticks past fire, so other attacks overlap the 240-tick
        // orbs.
        nextCast = kind == RaidAttack.Kind.ORBS ? fire + 30 : finish + (difficulty == RaidDifficulty.STORY ? 70 : 45);
    }

    private void add(RaidAttack.Kind k, int fire, int end, RaidGeometry.Zone z, double scale) {
        attacks.add(new RaidAttack(sequence++, k, tick, fire, end, z, scale));
    }
}
