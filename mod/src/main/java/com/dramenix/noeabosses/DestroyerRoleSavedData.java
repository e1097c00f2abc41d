/*
 * Keeps a per-player Destroyer rank registry as saved world data, mapping each UUID to one
 * Assignment that holds a pool, a rank, a source and a time. load rebuilds the registry from NBT
 * and m_7176_ writes it back. initiate, promoteApprentice, appoint, replace, force and remove move
 * players through CANDIDATE, APPRENTICE and DESTROYER and report the outcome as a Result. Changes
 * are counted by put or remove, which bump revision and call m_77762_. A tag whose schema is newer
 * than SCHEMA_VERSION is kept as read, and every mutator then fails.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Destroyer role registry, stored on the overworld; holds the rank assignment of each player.
 */
public final class DestroyerRoleSavedData extends SavedData {
    public static final int SCHEMA_VERSION = 1;
    public static final String DATA_NAME = "noeabosses_v095_destroyer_roles";
    /**
     * Upper bound on the entries that load keeps and that m_7176_ writes.
     */
    private static final int MAX_ASSIGNMENTS = 2048;

    /**
     * Keyed by player UUID, so a player holds at most one assignment across all pools.
     */
    private final LinkedHashMap<UUID, Assignment> assignments = new LinkedHashMap<>();
    /**
     * Top-level keys from the loaded tag other than the three known ones; save emits them again
     * when the server policy asks for unknown data to be preserved.
     */
    private CompoundTag unknownFields = new CompoundTag();
    /**
     * Holds the whole tag as read when its schema is newer, and is written back in place of the
     * registry.
     */
    private CompoundTag futureRaw = new CompoundTag();
    private int schemaVersion = SCHEMA_VERSION;
    /**
     * Goes up once for each put that changed something and once for each successful remove.
     */
    private int revision;

    /**
     * Looks up the level reached from anyLevel rather than using anyLevel itself, then finds or
     * creates the instance under DATA_NAME through load and the no-arg constructor.
     */
    public static DestroyerRoleSavedData get(ServerLevel anyLevel) {
        ServerLevel overworld = anyLevel.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(DestroyerRoleSavedData::load,
                DestroyerRoleSavedData::new, DATA_NAME);
    }

    public static DestroyerRoleSavedData load(CompoundTag tag) {
        DestroyerRoleSavedData data = new DestroyerRoleSavedData();
        // Starts from the whole tag; the known keys are stripped at the end so only unrecognized
        // ones remain for save.
        data.unknownFields = tag.m_6426_();
        data.schemaVersion = Math.max(0, tag.m_128451_("SchemaVersion"));
        data.revision = Math.max(0, tag.m_128451_("Revision"));
        // A newer schema is not parsed: the raw tag goes into futureRaw, unknownFields is emptied
        // and assignments stay empty, so futureSchema() turns every mutator into a failure.
        if (data.schemaVersion > SCHEMA_VERSION) {
            data.futureRaw = tag.m_6426_();
            data.unknownFields = new CompoundTag();
            return data;
        }
        // 10 = compound tag type
        ListTag list = tag.m_128437_("Assignments", 10);
        // Reading stops once MAX_ASSIGNMENTS entries are kept; entries that Assignment.load
        // rejects do not count toward that limit.
        for (int index = 0; index < list.size() && data.assignments.size() < MAX_ASSIGNMENTS; index++) {
            Assignment assignment = Assignment.load(list.m_128728_(index));
            if (assignment != null && assignment.rank() != DestroyerRank.NONE) {
                // If a player is listed twice, the first entry read is kept.
                data.assignments.putIfAbsent(assignment.playerId(), assignment);
            }
        }
        data.unknownFields.m_128473_("SchemaVersion");
        data.unknownFields.m_128473_("Revision");
        data.unknownFields.m_128473_("Assignments");
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Newer data is written back as read and SchemaVersion is not rewritten, so the stored
        // schema is never lowered.
        if (futureSchema()) {
            tag.m_128391_(futureRaw.m_6426_());
            return tag;
        }
        // Unknown keys go in first, so the SchemaVersion, Revision and Assignments written
        // afterwards take precedence over any stale copies of those keys.
        if (V095ServerPolicySnapshot.current().preserveUnknownSaveData()) {
            tag.m_128391_(unknownFields.m_6426_());
        }
        tag.m_128405_("SchemaVersion", SCHEMA_VERSION);
        tag.m_128405_("Revision", revision);
        ListTag list = new ListTag();
        // Sorting by the UUID string keeps the list order stable between saves; only the first
        // MAX_ASSIGNMENTS after sorting are written.
        assignments.values().stream()
                .sorted(Comparator.comparing(assignment -> assignment.playerId().toString()))
                .limit(MAX_ASSIGNMENTS)
                .forEach(assignment -> list.add(assignment.save()));
        tag.m_128365_("Assignments", list);
        return tag;
    }

    public Assignment assignment(UUID playerId) {
        // A player with no entry gets a NONE placeholder with an empty pool, and that placeholder
        // is not stored.
        return assignments.getOrDefault(playerId, Assignment.none(playerId));
    }

    public Collection<Assignment> assignments() { return List.copyOf(assignments.values()); }

    /**
     * Linear scan over all assignments; promoteApprentice and appoint use it to enforce pool
     * limits.
     */
    public int count(String poolId, DestroyerRank rank) {
        return (int) assignments.values().stream()
                .filter(entry -> entry.poolId().equals(poolId) && entry.rank() == rank)
                .count();
    }

    /**
     * Returns the Destroyers of one pool, oldest assignedAt first.
     */
    public List<Assignment> appointed(String poolId) {
        return assignments.values().stream()
                .filter(entry -> entry.poolId().equals(poolId)
                        && entry.rank() == DestroyerRank.DESTROYER)
                .sorted(Comparator.comparingLong(Assignment::assignedAt))
                .toList();
    }

    /**
     * Enrolls a player as CANDIDATE. A player who already holds any rank, in any pool, gets that
     * assignment back with changed false and is not moved to poolId. Name and source are trimmed
     * and cut to 48 and 64 characters, and a negative now becomes 0.
     */
    public Result initiate(UUID playerId, String name, String poolId, String source, long now) {
        if (futureSchema()) return futureFailure();
        Assignment existing = assignment(playerId);
        if (existing.rank() != DestroyerRank.NONE) return Result.ok(existing, List.of(), false);
        return put(new Assignment(playerId, bounded(name, 48), poolId,
                DestroyerRank.CANDIDATE, bounded(source, 64), Math.max(0L, now)),
                List.of());
    }

    /**
     * Promotes a CANDIDATE to APPRENTICE within the player's own pool; a player who is already an
     * apprentice or a destroyer succeeds unchanged. A negative limit becomes 0, so with
     * maximumApprentices -3 every candidate fails, because the count is never below 0.
     */
    public Result promoteApprentice(UUID playerId, int maximumApprentices, long now) {
        if (futureSchema()) return futureFailure();
        Assignment existing = assignment(playerId);
        if (existing.rank() == DestroyerRank.APPRENTICE ||
                existing.rank() == DestroyerRank.DESTROYER)
            return Result.ok(existing, List.of(), false);
        if (existing.rank() != DestroyerRank.CANDIDATE) {
            return Result.fail("Candidate status is required.");
        }
        if (count(existing.poolId(), DestroyerRank.APPRENTICE) >= Math.max(0, maximumApprentices))
            return Result.fail("This universe pool has reached its apprentice limit.");
        return put(existing.withRank(DestroyerRank.APPRENTICE,
                "completed-trials", now), List.of());
    }

    /**
     * The limit is raised to at least 1, so a pool always allows one Destroyer. With
     * maximumDestroyers 0 and one Destroyer already in the pool, 1 >= 1 and the call fails; with
     * none in the pool, 0 >= 1 is false and the appointment goes through.
     */
    public Result appoint(UUID playerId, int maximumDestroyers, long now) {
        if (futureSchema()) return futureFailure();
        Assignment existing = assignment(playerId);
        if (existing.rank() == DestroyerRank.DESTROYER)
            return Result.ok(existing, List.of(), false);
        if (existing.rank() != DestroyerRank.APPRENTICE) {
            return Result.fail("Apprentice status is required.");
        }
        if (count(existing.poolId(), DestroyerRank.DESTROYER)
                >= Math.max(1, maximumDestroyers))
            return Result.fail("This universe pool already has its configured Destroyer appointment.");
        return put(existing.withRank(DestroyerRank.DESTROYER,
                "appointed", now), List.of());
    }

    /**
     * Every other Destroyer of poolId is deleted outright, not demoted, and playerId becomes that
     * pool's Destroyer whatever its earlier rank or pool, with no limit check. The removals and
     * the new entry count as one revision, and changed is true whenever anyone was displaced.
     */
    public Result replace(UUID playerId, String name, String poolId, long now) {
        if (futureSchema()) return futureFailure();
        ArrayList<UUID> displaced = new ArrayList<>();
        for (Assignment assignment : appointed(poolId)) {
            if (!assignment.playerId().equals(playerId)) {
                assignments.remove(assignment.playerId());
                displaced.add(assignment.playerId());
            }
        }
        Assignment replacement = new Assignment(playerId, bounded(name, 48), poolId,
                DestroyerRank.DESTROYER, "administrator-succession", Math.max(0L, now));
        return put(replacement, displaced);
    }

    /**
     * Sets any rank directly, skipping the promotion order and the pool limits; a null or NONE
     * rank becomes remove, which fails if the player has no entry.
     */
    public Result force(UUID playerId, String name, String poolId, DestroyerRank rank,
                        String source, long now) {
        if (futureSchema()) return futureFailure();
        if (rank == null || rank == DestroyerRank.NONE) {
            return remove(playerId, "administrator-revocation");
        }
        return put(new Assignment(playerId, bounded(name, 48), poolId, rank,
                bounded(source, 64), Math.max(0L, now)), List.of());
    }

    /**
     * The returned assignment is a NONE placeholder, and the message carries the reason trimmed
     * and cut to at most 64 characters.
     */
    public Result remove(UUID playerId, String reason) {
        if (futureSchema()) return futureFailure();
        Assignment removed = assignments.remove(playerId);
        if (removed == null) return Result.fail("No Destroyer role assignment exists.");
        revision++;
        m_77762_();
        return Result.ok(Assignment.none(playerId), List.of(), true, bounded(reason, 64));
    }

    public int revision() { return revision; }
    public int schemaVersion() { return schemaVersion; }
    public boolean futureSchema() { return schemaVersion > SCHEMA_VERSION; }

    private static Result futureFailure() {
        return Result.fail("Destroyer registry uses a newer schema; no downgrade was attempted.");
    }

    /**
     * Uses record equality, so rewriting an identical assignment with nobody displaced leaves
     * revision untouched and reports changed false; a player's first entry, where old is null,
     * always counts as a change.
     */
    private Result put(Assignment assignment, List<UUID> displaced) {
        Assignment old = assignments.put(assignment.playerId(), assignment);
        boolean changed = !assignment.equals(old) || !displaced.isEmpty();
        if (changed) {
            revision++;
            m_77762_();
        }
        return Result.ok(assignment, displaced, changed);
    }

    /**
     * Trims before cutting: "  abcdef  " with maximum 3 gives "abc", and null gives an empty
     * string.
     */
    private static String bounded(String value, int maximum) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.length() <= maximum ? trimmed : trimmed.substring(0, maximum);
    }

    public record Assignment(UUID playerId, String lastKnownName, String poolId,
                             DestroyerRank rank, String source, long assignedAt) {
        static Assignment none(UUID playerId) {
            return new Assignment(playerId, "", "", DestroyerRank.NONE, "", 0L);
        }

        /**
         * Keeps the player, name and pool; only the rank, source and time change.
         */
        Assignment withRank(DestroyerRank next, String newSource, long now) {
            return new Assignment(playerId, lastKnownName, poolId, next,
                    bounded(newSource, 64), Math.max(0L, now));
        }

        /**
         * Pool is cut to 32 characters here and in load; the mutators store poolId as given.
         */
        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Player", playerId);
            tag.m_128359_("Name", bounded(lastKnownName, 48));
            tag.m_128359_("Pool", bounded(poolId, 32));
            tag.m_128359_("Rank", rank.name());
            tag.m_128359_("Source", bounded(source, 64));
            tag.m_128356_("AssignedAt", Math.max(0L, assignedAt));
            return tag;
        }

        /**
         * Returns null, which load skips, when the Player check fails, the rank parses to NONE or
         * the trimmed pool is empty.
         */
        static Assignment load(CompoundTag tag) {
            if (!tag.m_128403_("Player")) return null;
            DestroyerRank rank = DestroyerRank.parse(tag.m_128461_("Rank"));
            String pool = bounded(tag.m_128461_("Pool"), 32);
            if (rank == DestroyerRank.NONE || pool.isEmpty()) return null;
            return new Assignment(tag.m_128342_("Player"), bounded(tag.m_128461_("Name"), 48),
                    pool, rank, bounded(tag.m_128461_("Source"), 64),
                    Math.max(0L, tag.m_128454_("AssignedAt")));
        }
    }

    /**
     * A failed result carries a null assignment, no displaced players, changed false, and the
     * reason as its message.
     */
    public record Result(boolean success, Assignment assignment, List<UUID> displaced,
                         boolean changed, String message) {
        static Result ok(Assignment assignment, List<UUID> displaced, boolean changed) {
            return ok(assignment, displaced, changed, "ok");
        }

        static Result ok(Assignment assignment, List<UUID> displaced, boolean changed,
                         String message) {
            // List.copyOf detaches displaced from the caller's list.
            return new Result(true, assignment, List.copyOf(displaced), changed, message);
        }

        static Result fail(String message) {
            return new Result(false, null, List.of(), false, message);
        }
    }
}
