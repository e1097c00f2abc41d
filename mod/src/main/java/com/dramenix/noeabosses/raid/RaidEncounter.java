/*
 * Runs one raid boss fight as a tick-driven state machine: start resets it into a countdown,
 * advance is called once per tick with the current targets, and damage routes each hit either into
 * a meteor break check or into boss health. Health stops at phase floors, so crossing 66% and then
 * 33% of max health triggers a transition that clears attacks and opens the next phase with a
 * signature attack. Every attack is timed against the shared tick counter through its born, fire
 * and end ticks. save and load carry the whole state through NBT tags, with load validating types,
 * ranges and attack ids before returning.
 */
package com.dramenix.noeabosses.raid;

import com.dramenix.noeabosses.V1Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Server-owned combat director for one raid encounter.
 */
public final class RaidEncounter {
    public static final int MAX_PLAYERS = 8;
    /**
     * Twelve minutes at 20 ticks per second, 14400 ticks, counted on fightTicks rather than tick;
     * reaching it wipes the raid.
     */
    public static final int TIME_LIMIT = 12 * 60 * 20;
    /**
     * At 9600 fight ticks enraged() turns true and the pause after each shared cast shrinks to 24
     * ticks.
     */
    public static final int ENRAGE_AT = 8 * 60 * 20;
    public enum State { LOBBY, COUNTDOWN, FIGHT, TRANSITION, VICTORY, WIPE, ESCORT }
    /**
     * Position of a living participant on the arena plane; eruptions aim at these coordinates
     * measured from the arena origin.
     */
    public record Target(UUID id, double x, double z) {}

    public final RaidDifficulty difficulty;
    public final RaidBoss boss;
    /**
     * Break damage still needed to clear a pending meteor; while above zero, every hit goes to
     * this check instead of health.
     */
    private double checkRemaining;
    /**
     * Full size of the current break check; load rejects a save whose remaining exceeds it.
     */
    private double checkRequired;
    /**
     * Tick at which the stagger after a broken meteor ends; casting resumes exactly then.
     */
    private int staggerUntil;
    /**
     * End tick of the first signature cast after a transition; zero means none has been scheduled
     * yet in this phase.
     */
    private int signatureEnd;
    /**
     * False from a phase transition until that phase's signature ends or its meteor is broken;
     * while false, finishPhase does nothing and phase 3 health cannot drop below 1.
     */
    private boolean signatureResolved = true;
    private State state = State.LOBBY;
    /**
     * Counts every non-idle advance call, while fightTicks counts only fight and escort ticks.
     */
    private int tick;
    private int fightTicks;
    private int phase = 1;
    /**
     * Tick at which the countdown, a transition or the post-result window ends.
     */
    private int deadline;
    private int nextCast;
    /**
     * Running cast counter; its value modulo the phase's pattern count picks the next attack.
     */
    private int cast;
    /**
     * Next attack id; it only grows, so ids within one encounter stay unique.
     */
    private int sequence;
    private int partySize;
    private double health;
    private double maxHealth;
    private final List<RaidAttack> attacks = new ArrayList<>();
    /**
     * When set, the countdown leads to ESCORT instead of FIGHT until nativeBossArrived is called.
     */
    private boolean nativeOpening;
    /**
     * Attack tags read by load, keyed by attack id; save writes each attack over its entry, and
     * advance drops entries whose attack is gone.
     */
    private final Map<Integer, CompoundTag> retainedAttacks = new HashMap<>();
    /**
     * Tag read by load, used as the base that save writes its keys over.
     */
    private CompoundTag retained = new CompoundTag();

    public RaidEncounter(RaidDifficulty difficulty) { this(difficulty, RaidBoss.BROLY); }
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
    public boolean combatActive() { return state == State.FIGHT || state == State.ESCORT; }
    public void nativeOpening(boolean value) { nativeOpening = value; }
    /**
     * Ends the escort: the fight starts and the first cast comes 40 ticks later, replacing the
     * nextCast set by start.
     */
    public void nativeBossArrived() {
        nativeOpening = false;
        if (state == State.ESCORT) {
            state = State.FIGHT;
            nextCast = tick + 40;
        }
    }
    /**
     * Refused while a fight is running or for a party outside 1 to 8; otherwise every counter,
     * attack and receipt is cleared so a finished encounter can be reused.
     */
    public boolean start(int participants) {
        if ((state != State.LOBBY && !terminal()) || participants < 1 || participants > MAX_PLAYERS) return false;
        checkRemaining = checkRequired = 0.0;
        staggerUntil = signatureEnd = 0;
        signatureResolved = true;
        tick = fightTicks = 0; phase = 1; cast = 0; sequence = 0; attacks.clear(); retainedAttacks.clear(); partySize = participants;
        // Each extra player adds 72%: with four players and both multipliers at 1.0, max health is
        // 1200 × 3.16 = 3792.
        maxHealth = 1200.0 * V1Config.value(V1Config.RAID_HEALTH) * difficulty.health * (1.0 + 0.72 * (participants - 1)); health = maxHealth;
        // The countdown lasts 200 ticks and the first cast is due 20 ticks after it ends.
        state = State.COUNTDOWN; deadline = 200; nextCast = 220;
        return true;
    }

    public void advance(List<Target> targets) {
        // Pruning runs before the idle check, so attacks and receipts still expire in the lobby
        // and after a result.
        tick++; attacks.removeIf(a -> !a.visible(tick) && tick > a.end());
        retainedAttacks.keySet().removeIf(id -> attacks.stream().noneMatch(a -> a.id() == id));
        if (state == State.LOBBY || terminal()) return;
        // No living targets at all ends the fight as a wipe, even during the countdown.
        if (targets.isEmpty()) { wipe(); return; }
        if (state == State.COUNTDOWN && tick >= deadline) state = nativeOpening ? State.ESCORT : State.FIGHT;
        // After a transition the next cast waits a further 30 ticks.
        if (state == State.TRANSITION && tick >= deadline) { state = State.FIGHT; nextCast = tick + 30; }
        if (state == State.ESCORT) {
            // During the escort only the time limit runs; no attacks are scheduled.
            if (++fightTicks >= TIME_LIMIT) wipe();
            return;
        }
        if (state != State.FIGHT) return;
        // Resolving the signature before counting the tick lets a pending phase change or victory
        // take effect; if the state left FIGHT, nothing else runs this tick.
        if (!signatureResolved && signatureEnd > 0 && tick >= signatureEnd) { signatureResolved = true; finishPhase(); if (state != State.FIGHT) return; }
        if (++fightTicks >= TIME_LIMIT) { wipe(); return; }
        // Only one schedule happens per tick, and schedule itself moves nextCast forward.
        if (tick >= nextCast) schedule(targets);
    }

    /**
     * Returns the damage actually applied, which is zero outside FIGHT and for non-finite or
     * non-positive amounts.
     */
    public double damage(double amount) {
        if (state != State.FIGHT || !Double.isFinite(amount) || amount <= 0.0) return 0.0;
        if (checkRemaining > 0.0) {
            // Break damage only counts while a meteor has not fired yet; once it has, hits do
            // nothing until the check is cleared.
            if (attacks.stream().noneMatch(a -> a.kind() == RaidAttack.Kind.METEOR && tick < a.fire())) return 0.0;
            // Each hit is capped at 12 × difficulty health, so with difficulty health 1.0 a
            // 50-point hit moves the check by 12.
            double applied = Math.min(checkRemaining, Math.min(amount, 12.0 * difficulty.health)); checkRemaining = Math.max(0.0, checkRemaining - applied);
            // Breaking the check removes the meteor, ends the signature and staggers the boss for
            // 100 ticks, with the next cast at the stagger's end.
            if (checkRemaining == 0.0) { attacks.removeIf(a -> a.kind() == RaidAttack.Kind.METEOR); signatureResolved = true; staggerUntil = tick + 100; nextCast = staggerUntil; }
            return applied;
        }
        // Hits do 45% while an attack is firing, 80% during a windup, and 150% when the boss is
        // open.
        double multiplier = attacks.stream().anyMatch(a -> a.active(tick)) ? 0.45 : attacks.stream().anyMatch(a -> tick < a.fire()) ? 0.8 : 1.5;
        double floor = phase == 1 ? maxHealth * 0.66 : phase == 2 ? maxHealth * 0.33 : signatureResolved ? 0.0 : 1.0;
        // Each hit is capped at 1.5% of max health before scaling: with max 3792 and the boss
        // open, a 100-point hit deals 56.88 × 1.5 = 85.32, never past the floor.
        double applied = Math.min(Math.min(amount, maxHealth * 0.015) * multiplier, health - floor); health = Math.max(floor, health - applied); finishPhase(); return applied;
    }

    /**
     * Called after health changes and when a signature ends; with the signature unresolved,
     * neither victory nor a phase change can happen.
     */
    private void finishPhase() {
        if (!signatureResolved) return;
        // A phase change sets cast so the first schedule picks a signature: phase 2 gives 5 % (5 +
        // n) = 5, the first signature, and phase 3 gives 5 + n, the last of its n signatures.
        if (health <= 0.0) { state = State.VICTORY; attacks.clear(); deadline = tick + 60 * 20; }
        else if (phase < 3 && health <= maxHealth * (phase == 1 ? 0.66 : 0.33)) { phase++; state = State.TRANSITION; attacks.clear(); deadline = tick + 100; cast = (phase == 2 ? 5 : 6) + (phase == 3 ? boss.signatureCount() - 1 : 0); signatureResolved = false; signatureEnd = 0; }
    }
    /**
     * Open means fighting with no attack waiting to fire or still firing.
     */
    public boolean exposed() { return state == State.FIGHT && attacks.stream().noneMatch(a -> tick < a.end()); }
    /**
     * The 1200-tick deadline after a result matches the one set on victory.
     */
    public void wipe() { state = State.WIPE; attacks.clear(); deadline = tick + 60 * 20; }

    /**
     * Writes every field under a fixed key, starting from the tag read by load, and lists each
     * attack with its geometry.
     */
    public CompoundTag save() {
        CompoundTag t = retained.m_6426_(); t.m_128359_("Difficulty", difficulty.name()); t.m_128359_("Boss", boss.name());
        t.m_128359_("State", state.name()); t.m_128405_("Tick", tick); t.m_128405_("FightTicks", fightTicks); t.m_128405_("Phase", phase); t.m_128405_("Deadline", deadline);
        t.m_128405_("NextCast", nextCast); t.m_128405_("Cast", cast); t.m_128405_("Sequence", sequence); t.m_128405_("PartySize", partySize);
        t.m_128347_("Health", health); t.m_128347_("MaxHealth", maxHealth); t.m_128347_("CheckRemaining", checkRemaining); t.m_128347_("CheckRequired", checkRequired); t.m_128405_("StaggerUntil", staggerUntil); t.m_128405_("SignatureEnd", signatureEnd); t.m_128379_("SignatureResolved", signatureResolved); t.m_128379_("NativeOpening", nativeOpening);
        // Each attack entry starts from the receipt kept under its id, or an empty tag for attacks
        // created since loading.
        ListTag list = new ListTag(); for (RaidAttack a : attacks) { CompoundTag c = retainedAttacks.getOrDefault(a.id(), new CompoundTag()).m_6426_(); c.m_128405_("Id", a.id()); c.m_128359_("Kind", a.kind().name());
            c.m_128405_("Born", a.born()); c.m_128405_("Fire", a.fire()); c.m_128405_("End", a.end()); c.m_128347_("Damage", a.damageScale()); RaidGeometry.Zone z = a.zone();
            c.m_128359_("Shape", z.shape().name()); c.m_128347_("X", z.x()); c.m_128347_("Z", z.z()); c.m_128347_("Inner", z.inner()); c.m_128347_("Outer", z.outer());
            c.m_128347_("Angle", z.angle()); c.m_128347_("MinY", z.minY()); c.m_128347_("MaxY", z.maxY()); list.add(c); }
        t.m_128365_("Attacks", list); return t;
    }
    public static RaidEncounter load(CompoundTag t) {
        // Checks that every key exists with the expected tag type code before anything is read.
        RaidStateCodec.types(t, 8, "Difficulty", "Boss", "State"); RaidStateCodec.types(t, 3, "Tick", "FightTicks", "Phase", "Deadline", "NextCast", "Cast", "Sequence", "PartySize", "StaggerUntil", "SignatureEnd");
        RaidStateCodec.types(t, 6, "Health", "MaxHealth", "CheckRemaining", "CheckRequired"); RaidStateCodec.types(t, 1, "SignatureResolved", "NativeOpening"); RaidStateCodec.types(t, 9, "Attacks");
        RaidEncounter r = new RaidEncounter(RaidDifficulty.valueOf(t.m_128461_("Difficulty")), RaidBoss.valueOf(t.m_128461_("Boss"))); r.retained = t.m_6426_(); r.state = State.valueOf(t.m_128461_("State"));
        r.tick = t.m_128451_("Tick"); r.fightTicks = t.m_128451_("FightTicks"); r.phase = t.m_128451_("Phase"); r.deadline = t.m_128451_("Deadline");
        r.nextCast = t.m_128451_("NextCast"); r.cast = t.m_128451_("Cast"); r.sequence = t.m_128451_("Sequence"); r.partySize = t.m_128451_("PartySize");
        r.health = t.m_128459_("Health"); r.maxHealth = t.m_128459_("MaxHealth"); r.checkRemaining = t.m_128459_("CheckRemaining"); r.checkRequired = t.m_128459_("CheckRequired");
        r.staggerUntil = t.m_128451_("StaggerUntil"); r.signatureEnd = t.m_128451_("SignatureEnd"); r.signatureResolved = t.m_128471_("SignatureResolved"); r.nativeOpening = t.m_128471_("NativeOpening");
        // Rejects counters, phase, party size and health values that start and damage could never
        // produce.
        if (r.tick < 0 || r.fightTicks < 0 || r.phase < 1 || r.phase > 3 || r.partySize < 1
                || r.partySize > MAX_PLAYERS || r.health < 0.0 || r.maxHealth <= 0.0
                || r.health > r.maxHealth || r.checkRemaining < 0.0 || r.checkRequired < r.checkRemaining) {
            throw new IllegalArgumentException("Invalid saved raid director");
        }
        // At most 256 attack entries are accepted, and each must carry all its fields with the
        // right types.
        ListTag list = RaidStateCodec.compounds(t, "Attacks", 256); for (int i = 0; i < list.size(); i++) { CompoundTag c = list.m_128728_(i); RaidStateCodec.types(c, 3, "Id", "Born", "Fire", "End"); RaidStateCodec.types(c, 8, "Kind", "Shape"); RaidStateCodec.types(c, 6, "Damage", "X", "Z", "Inner", "Outer", "Angle", "MinY", "MaxY");
            // Two entries with the same id are rejected; each entry is also kept as that attack's
            // receipt for later saves.
            if (r.retainedAttacks.put(c.m_128451_("Id"), c.m_6426_()) != null) throw new IllegalArgumentException("Duplicate attack receipt"); r.attacks.add(new RaidAttack(c.m_128451_("Id"), RaidAttack.Kind.valueOf(c.m_128461_("Kind")), c.m_128451_("Born"), c.m_128451_("Fire"), c.m_128451_("End"),
                new RaidGeometry.Zone(RaidGeometry.Shape.valueOf(c.m_128461_("Shape")), c.m_128459_("X"), c.m_128459_("Z"), c.m_128459_("Inner"), c.m_128459_("Outer"), c.m_128459_("Angle"), c.m_128459_("MinY"), c.m_128459_("MaxY")), c.m_128459_("Damage"))); }
        return r;
    }

    /**
     * Shared patterns grow from 3 to 5 to 6 by phase; from phase 2 the cycle continues through the
     * boss's signatures after the shared patterns.
     */
    private void schedule(List<Target> targets) {
        int shared = phase == 1 ? 3 : (phase == 2 ? 5 : 6);
        int pattern = cast++ % (shared + (phase >= 2 ? boss.signatureCount() : 0));
        if (pattern >= shared) { scheduleSignature(boss.signature(pattern - shared)); return; }
        // Pattern 4 gets a longer base windup of 100 ticks instead of 65, scaled by difficulty; by
        // default the attack fires for 22 ticks.
        int warning = difficulty.windup(pattern == 4 ? 100 : 65), fire = tick + warning, finish = fire + 22;
        // cast has already been incremented, so successive casts rotate the lanes by 0.71 radians.
        double angle = cast * 0.71 % (Math.PI * 2.0);
        switch (pattern) {
            // Targets are picked round-robin from the cast counter, up to two on STORY and four
            // otherwise.
            case 0 -> { int count = Math.min(targets.size(), difficulty == RaidDifficulty.STORY ? 2 : 4); for (int i = 0; i < count; i++) { Target t = targets.get((cast + i) % targets.size());
                    // Aims are pulled inside radius 34: a target at (68, 0) gives scale 0.5 and an
                    // eruption at (34, 0).
                    double r = Math.hypot(t.x, t.z), scale = r > 34.0 ? 34.0 / r : 1.0; add(RaidAttack.Kind.ERUPTION, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, t.x * scale, t.z * scale, 0.0, 4.5, 0.0, 0.0, 26.0), 1.0); } }
            // Lanes are spaced evenly around the centre: six on LEGENDARY, four otherwise.
            case 1 -> { int lanes = difficulty == RaidDifficulty.LEGENDARY ? 6 : 4; for (int i = 0; i < lanes; i++) add(RaidAttack.Kind.BEAM, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.LANE, 0, 0, 2.8, 42, angle + Math.PI * 2.0 * i / lanes, 0, 26), 1.15); }
            case 2 -> { finish = fire + 70; add(RaidAttack.Kind.WAVE, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.RING, 0, 0, 1, 42, 0, 0, 3.5), 1.0);
                // From phase 2, except on STORY, a second ring follows 36 ticks later and the cast
                // ends with it.
                if (phase >= 2 && difficulty != RaidDifficulty.STORY) { add(RaidAttack.Kind.WAVE, fire + 36, finish + 36, new RaidGeometry.Zone(RaidGeometry.Shape.RING, 0, 0, 1, 42, 0, 0, 3.5), 1.0); finish += 36; } }
            case 3 -> add(RaidAttack.Kind.SKY, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, 0, 0, 0, 43, 0, 7, 28), 1.25);
            case 4 -> add(RaidAttack.Kind.OMEGA, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, 0, 0, 0, 29, 0, 0, 28), 1.5);
            case 5 -> add(RaidAttack.Kind.COLLAPSE, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.RING, 0, 0, 8, 43, 0, 0, 28), 1.35);
        }
        // The pause after the last shot is 24 ticks when enraged, else 70 on STORY and 45
        // otherwise.
        nextCast = finish + (enraged() ? 24 : difficulty == RaidDifficulty.STORY ? 70 : 45);
    }
    /**
     * Schedules one signature attack; any kind that is not a signature is rejected.
     */
    private void scheduleSignature(RaidAttack.Kind kind) {
        double angle = cast * 0.71; int fire = tick + difficulty.windup(90), finish = fire + 28;
        switch (kind) {
            // The meteor fires after the configured break window, rounded up and scaled by the
            // solo factor for a party of one.
            case METEOR -> { fire = tick + (int) Math.ceil(V1Config.value(V1Config.RAID_BREAK_WINDOW) * (partySize == 1 ? V1Config.value(V1Config.RAID_SOLO_BREAK_WINDOW) : 1.0)); finish = fire + 30;
                // Each extra player adds 60% to the check: three players with all multipliers at
                // 1.0 need 70 × 2.2 = 154.
                checkRequired = 70.0 * difficulty.health * (1.0 + 0.60 * (partySize - 1)) * V1Config.value(V1Config.RAID_BREAK_DAMAGE) * (partySize == 1 ? V1Config.value(V1Config.RAID_SOLO_BREAK_DAMAGE) : 1.0); checkRemaining = checkRequired;
                add(RaidAttack.Kind.METEOR, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, 0, 0, 0, 44, 0, -4, 30), 4.0); }
            // Three lanes, 30 ticks apart and 60 degrees apart, each 76 long and starting 38 back
            // from the centre.
            case RUSH -> { for (int i = 0; i < 3; i++) { double a = angle + Math.PI * i / 3.0; add(RaidAttack.Kind.RUSH, fire + i * 30, fire + i * 30 + 16, new RaidGeometry.Zone(RaidGeometry.Shape.LANE, -Math.cos(a) * 38, -Math.sin(a) * 38, 3, 76, a, 0, 10), 1.3); } finish = fire + 76; }
            case SWORD -> { finish = fire + 80; add(RaidAttack.Kind.SWORD, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.LANE, 0, 0, 2.4, 43, angle, 0, 6), 1.5); }
            // Three orbs 120 degrees apart, the middle one farther out, stay active for 240 ticks.
            case ORBS -> { finish = fire + 240; for (int i = 0; i < 3; i++) { double a = angle + Math.PI * 2.0 * i / 3.0, r = i == 1 ? 28 : 16; add(RaidAttack.Kind.ORBS, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, Math.cos(a) * r, Math.sin(a) * r, 0, 3.5, a, 2, 10), 1.4); } }
            // The rift ring is centred 25 out in one of four quadrant directions chosen by the
            // cast counter.
            case RIFT -> { fire = tick + 240; finish = fire + 30; double a = cast % 4 * Math.PI / 2.0; add(RaidAttack.Kind.RIFT, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.RING, Math.cos(a) * 25, Math.sin(a) * 25, 8, 80, 0, -4, 30), 1.65); }
            case REQUIEM -> { fire = tick + 160; finish = fire + 24; add(RaidAttack.Kind.REQUIEM, fire, finish, new RaidGeometry.Zone(RaidGeometry.Shape.DISC, 0, 0, 0, 8, 0, -4, 30), 1.0); }
            default -> throw new IllegalArgumentException("Not a signature: " + kind);
        }
        // Only the first signature after a transition sets the end tick that advance waits for to
        // resolve the phase.
        if (!signatureResolved && signatureEnd == 0) signatureEnd = finish;
        // After orbs the next cast comes 30 ticks after they fire, so other attacks overlap them;
        // otherwise it follows the finish.
        nextCast = kind == RaidAttack.Kind.ORBS ? fire + 30 : finish + (difficulty == RaidDifficulty.STORY ? 70 : 45);
    }
    /**
     * The new attack is born on the current tick and takes the next sequence id.
     */
    private void add(RaidAttack.Kind kind, int fire, int end, RaidGeometry.Zone zone, double scale) { attacks.add(new RaidAttack(sequence++, kind, tick, fire, end, zone, scale)); }
}
