/*
 * Holds one raid's state as an immutable record and moves it through a FriendlyByteBuf. encode
 * writes the header fields, then the attack list, then the member list, then the boss, check and
 * stagger fields, and decode reads them back in that same order. The compact constructor and
 * decode both cap the lists at 32 attacks and 8 members, so a snapshot that can be built can also
 * be decoded.
 */
package com.dramenix.noeabosses.raid;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

public record RaidSnapshot(UUID id, UUID leader, RaidEncounter.State state,
        RaidDifficulty difficulty, int tick, int phase, int deadline,
        int fightTicks,
        double health, double maxHealth, double x, double y, double z,
        List<RaidAttack> attacks, List<Member> members, boolean open,
        RaidBoss boss, double checkRemaining, double checkRequired,
        int staggerUntil) {

    /**
     * Placeholder id that clear() puts in both the id and leader slots.
     */
    public static final UUID NONE = new UUID(0L, 0L);

    /** Defaults to BROLY with no check progress and no stagger. */
    public RaidSnapshot(UUID id, UUID leader, RaidEncounter.State state,
            RaidDifficulty difficulty, int tick, int phase, int deadline,
            int fightTicks,
            double health, double maxHealth, double x, double y, double z,
            List<RaidAttack> attacks, List<Member> members, boolean open) {
        this(id, leader, state, difficulty, tick, phase, deadline,
                fightTicks,
                health, maxHealth, x, y, z, attacks, members, open,
                RaidBoss.BROLY, 0.0, 0.0, 0);
    }

    /**
     * List.copyOf makes both lists unmodifiable and throws on a null list or element, so callers
     * keep no handle that could change the record; the size limits match those decode checks
     * through bounded.
     */
    public RaidSnapshot {
        attacks = List.copyOf(attacks);
        members = List.copyOf(members);
        if (attacks.size() > 32 || members.size() > 8) {
            throw new IllegalArgumentException("Oversized raid snapshot");
        }
    }

    /**
     * Goes through the shorter constructor, so the boss is BROLY with zero check progress and no
     * stagger.
     */
    public static RaidSnapshot clear() {
        return new RaidSnapshot(NONE, NONE, RaidEncounter.State.LOBBY,
                RaidDifficulty.STORY, 0, 1, 0, 0, 0.0, 1.0,
                0.0, 0.0, 0.0, List.of(), List.of(), false);
    }

    /**
     * Only the position of each field in the stream marks where it starts, so any change here must
     * be made at the same place in decode.
     */
    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(id);
        buf.m_130077_(leader);
        buf.m_130068_(state);
        buf.m_130068_(difficulty);
        buf.m_130130_(tick);
        buf.m_130130_(phase);
        buf.m_130130_(deadline);
        buf.m_130130_(fightTicks);
        buf.writeDouble(health);
        buf.writeDouble(maxHealth);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.m_130130_(attacks.size());
        for (RaidAttack a : attacks) {
            buf.m_130130_(a.id());
            buf.m_130068_(a.kind());
            buf.m_130130_(a.born());
            buf.m_130130_(a.fire());
            buf.m_130130_(a.end());
            // Inside this loop z names the attack's zone; the snapshot's own z was already written
            // above.
            RaidGeometry.Zone z = a.zone();
            buf.m_130068_(z.shape());
            buf.writeDouble(z.x());
            buf.writeDouble(z.z());
            buf.writeDouble(z.inner());
            buf.writeDouble(z.outer());
            buf.writeDouble(z.angle());
            buf.writeDouble(z.minY());
            buf.writeDouble(z.maxY());
            buf.writeDouble(a.damageScale());
        }
        buf.m_130130_(members.size());
        for (Member m : members) {
            buf.m_130077_(m.id);
            // The 48 here is the same value decode passes when it reads the name back.
            buf.m_130072_(m.name, 48);
            buf.m_130130_(m.status);
            buf.writeFloat(m.health);
            buf.m_130130_(m.reviveTicks);
            buf.writeDouble(m.x);
            buf.writeDouble(m.z);
            buf.m_130130_(m.revives);
        }
        // These five trailing fields are read last in decode, directly as the final constructor
        // arguments.
        buf.writeBoolean(open);
        buf.m_130068_(boss);
        buf.writeDouble(checkRemaining);
        buf.writeDouble(checkRequired);
        buf.m_130130_(staggerUntil);
    }

    public static RaidSnapshot decode(FriendlyByteBuf buf) {
        UUID id = buf.m_130259_();
        UUID leader = buf.m_130259_();
        RaidEncounter.State state = buf.m_130066_(RaidEncounter.State.class);
        RaidDifficulty difficulty = buf.m_130066_(RaidDifficulty.class);
        int tick = buf.m_130242_();
        int phase = buf.m_130242_();
        int deadline = buf.m_130242_();
        int fight = buf.m_130242_();
        double health = buf.readDouble();
        double max = buf.readDouble();
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        List<RaidAttack> attacks = new ArrayList<>();
        // The count is checked before any attack is read, so a count of 33 or a negative count
        // throws instead of looping; c counts down to zero.
        for (int c = bounded(buf.m_130242_(), 32); c-- > 0;) {
            int aid = buf.m_130242_();
            RaidAttack.Kind kind = buf.m_130066_(RaidAttack.Kind.class);
            int born = buf.m_130242_();
            int fire = buf.m_130242_();
            int end = buf.m_130242_();
            RaidGeometry.Shape shape = buf.m_130066_(RaidGeometry.Shape.class);
            // Arguments are evaluated left to right, so the seven doubles are read in the order
            // encode wrote x, z, inner, outer, angle, minY and maxY, and are passed to Zone in
            // that order.
            RaidGeometry.Zone zone = new RaidGeometry.Zone(shape,
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(),
                    buf.readDouble());
            // damageScale is read after the zone, matching its place at the end of each attack in
            // encode.
            attacks.add(new RaidAttack(aid, kind, born, fire, end, zone,
                    buf.readDouble()));
        }
        List<Member> members = new ArrayList<>();
        for (int c = bounded(buf.m_130242_(), 8); c-- > 0;) {
            // The Member arguments are read left to right, mirroring the field order that encode
            // writes for each member.
            members.add(new Member(buf.m_130259_(),
                    buf.m_130136_(48), buf.m_130242_(), buf.readFloat(),
                    buf.m_130242_(), buf.readDouble(), buf.readDouble(),
                    buf.m_130242_()));
        }
        return new RaidSnapshot(id, leader, state, difficulty, tick, phase,
                deadline, fight, health, max, x, y, z, attacks, members,
                buf.readBoolean(), buf.m_130066_(RaidBoss.class),
                buf.readDouble(), buf.readDouble(), buf.m_130242_());
    }

    /**
     * Returns n unchanged when it lies from 0 to max; with max 8, a count of 8 passes and 9
     * throws.
     */
    private static int bounded(int n, int max) {
        if (n < 0 || n > max)
            throw new IllegalArgumentException("Invalid raid list length");
        return n;
    }

    /**
     * One row per raid member, written and read field by field in declaration order, with at most
     * 8 per snapshot.
     */
    public record Member(UUID id, String name, int status, float health,
            int reviveTicks, double x, double z, int revives) {
    }
}
