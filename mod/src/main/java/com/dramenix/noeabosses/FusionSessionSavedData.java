/*
 * Keeps every fusion session in one saved-data record that all callers reach through get, keyed by
 * session id in insertion order. load validates the stored root and each session. Any malformed,
 * future-version or duplicate entry turns the whole record read-only: put, remove and changed then
 * do nothing, and saving writes back only the copied original root. Session holds one fusion's
 * timing, contributors, charged forms and per-contributor recovery bits, and its constructor
 * clamps every input. toTag writes a session's fields over the tag it was read from, so keys this
 * class does not know survive a round trip. Code that mutates a Session taken from get or sessions
 * must then call changed, which makes the same call put and remove make after they mutate.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** One v2 authority for active, split, and recovery fusions. */
public final class FusionSessionSavedData extends SavedData {
    /**
     * Highest root version load accepts; a Version that is not an int, is below 1 or is above this
     * value makes the record read-only.
     */
    public static final int VERSION = 2;
    private static final String DATA_NAME = "noeabosses_fusion_sessions";

    /**
     * Insertion order fixes both the save order and the order findByContributor scans; a put with
     * an existing id replaces the value but keeps its position.
     */
    private final LinkedHashMap<UUID, Session> sessions = new LinkedHashMap<>();
    /**
     * Full copy of the loaded root; saving starts from its keys, so entries this class does not
     * manage are written back unchanged.
     */
    private CompoundTag retainedRoot = new CompoundTag();

    /**
     * Cleared only by load on a validation failure and never set again, so a read-only instance
     * stays read-only for its lifetime.
     */
    private boolean writable = true;

    /** A corrupt or future root is retained and never overwritten. */
    public boolean writable() { return writable; }

    /**
     * Always resolves the level returned by the server under the name overworld, so callers from
     * any dimension share one instance built by load or the no-arg constructor.
     */
    public static FusionSessionSavedData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(FusionSessionSavedData::load, FusionSessionSavedData::new, DATA_NAME);
    }

    public static FusionSessionSavedData load(CompoundTag tag) {
        FusionSessionSavedData data = new FusionSessionSavedData();
        // Copying before validation means even a rejected root is written back exactly as it was
        // read.
        data.retainedRoot = tag.m_6426_();
        // 3 = int tag, 9 = list tag, 10 = compound tag
        if ((tag.m_128441_("Version") && (!tag.m_128425_("Version", 3) || tag.m_128451_("Version") < 1 || tag.m_128451_("Version") > VERSION))
            || (tag.m_128441_("Sessions") && (!tag.m_128425_("Sessions", 9)
                || tag.m_128423_("Sessions") instanceof ListTag malformed && !malformed.isEmpty() && malformed.m_7264_() != 10))) {
            // Returning here leaves sessions empty while retainedRoot holds the whole tag; for
            // example, a root with Version 3 loads with no sessions and saves unchanged.
            data.writable = false;
            return data;
        }
        // A missing Sessions key yields an empty list, so a fresh root loads writable with no
        // sessions.
        ListTag list = tag.m_128437_("Sessions", 10);
        // Any invalid or duplicate session makes the whole authority read-only so no session is silently lost.
        for (int i = 0; i < list.size(); i++) {
            Session session = Session.fromTag(list.m_128728_(i));
            // putIfAbsent returns the earlier session when an id repeats, and that case is handled
            // exactly like a parse failure.
            if (session == null || data.sessions.putIfAbsent(session.id(), session) != null) {
                // Clearing ensures a read-only instance never exposes only part of the stored
                // sessions.
                data.sessions.clear();
                data.writable = false;
                return data;
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Retained keys are copied first; when writable, Version and Sessions then overwrite their
        // retained values, and when read-only the retained root is all that gets written.
        for (String key : retainedRoot.m_128431_()) tag.m_128365_(key, retainedRoot.m_128423_(key).m_6426_());
        if (!writable) return tag;
        tag.m_128405_("Version", VERSION);
        ListTag list = new ListTag();
        // The list is rebuilt from the map, so sessions removed since load are dropped from the
        // saved data.
        for (Session session : sessions.values()) list.add(session.toTag());
        tag.m_128365_("Sessions", list);
        return tag;
    }

    /**
     * The view is read-only, but the Session objects in it are mutable, so changes made through
     * them still need changed().
     */
    public Collection<Session> sessions() { return Collections.unmodifiableCollection(sessions.values()); }
    public Session get(UUID id) { return sessions.get(id); }

    /**
     * Only non-NPC contributors can match, because contributorUuids filters NPCs out, and a player
     * whose recovery bit is set is skipped. The first match in insertion order wins. Example: a
     * player at index 1 of a session whose recoveryMask is 0b10 is not found in that session.
     */
    public Session findByContributor(UUID player) {
        if (player == null) return null;
        for (Session session : sessions.values()) {
            int index = session.contributorUuids().indexOf(player);
            if (index >= 0 && !session.recovered(index)) return session;
        }
        return null;
    }

    /**
     * A null session or a read-only record is ignored without any signal to the caller.
     */
    public void put(Session session) {
        if (session == null || !writable) return;
        sessions.put(session.id(), session);
        m_77762_();
    }

    /**
     * Returns false and changes nothing when the record is read-only or the id is absent.
     */
    public boolean remove(UUID id) {
        if (!writable) return false;
        if (sessions.remove(id) == null) return false;
        m_77762_();
        return true;
    }

    public void changed() { if (writable) m_77762_(); }

    public static final class Session {
        private final UUID id;
        private final long requestKey;
        private FusionLifecycleState state;
        private final FusionMethod method;
        private final UUID controller;
        private final ArrayList<FusionParticipantSnapshot> contributors;
        private long formedAt;
        private long activeAt;
        private long endAt;
        private long warningAt;
        private boolean permanent;
        private boolean safeUnfuse;
        private String consent;
        private String error;
        private final LinkedHashSet<String> chargedForms;
        private int recoveryMask;
        private long recoveryAt;

        /**
         * Holds the tag this session was parsed from, or an empty tag for a new session; toTag
         * writes its fields over a copy of it.
         */
        private CompoundTag retained = new CompoundTag();

        public Session(UUID id, long requestKey, FusionLifecycleState state, FusionMethod method, UUID controller,
                       List<FusionParticipantSnapshot> contributors, long formedAt, long activeAt, long endAt,
                       boolean permanent) {
            // Schedules the warning 1200 ticks before endAt but never before activeAt. Safe unfuse
            // starts as the opposite of permanent, consent starts as "committed", and there is no
            // error, no charged form and no recovery. Example: activeAt 100 and endAt 1000 give
            // warningAt max(100, -200) = 100.
            this(id, requestKey, state, method, controller, contributors, formedAt, activeAt, endAt,
                Math.max(activeAt, endAt - FusionTiming.WARNING_TICKS), permanent, !permanent,
                "committed", "", Set.of(), 0, 0L);
        }

        private Session(UUID id, long requestKey, FusionLifecycleState state, FusionMethod method, UUID controller,
                        List<FusionParticipantSnapshot> contributors, long formedAt, long activeAt, long endAt, long warningAt,
                        boolean permanent, boolean safeUnfuse, String consent, String error, Set<String> chargedForms,
                        int recoveryMask, long recoveryAt) {
            this.id = id;
            this.requestKey = Math.max(0L, requestKey);
            // A null state falls back to RECOVERY and a null method falls back to DANCE.
            this.state = state == null ? FusionLifecycleState.RECOVERY : state;
            this.method = method == null ? FusionMethod.DANCE : method;
            this.controller = controller == null ? new UUID(0L, 0L) : controller;
            this.contributors = new ArrayList<>();
            if (contributors != null) {
                for (FusionParticipantSnapshot contributor : contributors) {
                    // Keeps at most five contributors and skips nulls; a snapshot whose UUID was
                    // already seen is also skipped, so the first occurrence wins.
                    if (contributor != null && this.contributors.size() < 5
                        && this.contributors.stream().noneMatch(existing -> existing.uuid().equals(contributor.uuid()))) {
                        this.contributors.add(contributor);
                    }
                }
            }
            // The clamps keep 0 ≤ formedAt ≤ activeAt. When the session is permanent, endAt
            // and warningAt become Long.MAX_VALUE; otherwise warningAt is held between activeAt
            // and endAt.
            this.formedAt = Math.max(0L, formedAt);
            this.activeAt = Math.max(this.formedAt, activeAt);
            // A session is permanent only if its method supports it, and safe unfuse is then
            // forced off.
            this.permanent = permanent && this.method.supportsPermanent();
            this.safeUnfuse = safeUnfuse && !this.permanent;
            this.endAt = this.permanent ? Long.MAX_VALUE : Math.max(this.activeAt, endAt);
            this.warningAt = this.permanent ? Long.MAX_VALUE : Math.max(this.activeAt, Math.min(this.endAt, warningAt));
            // bounded drops line breaks and trims, so consent keeps at most 96 characters and
            // error at most 192.
            this.consent = FusionSessionSavedData.bounded(consent, 96);
            this.error = FusionSessionSavedData.bounded(error, 192);
            this.chargedForms = new LinkedHashSet<>();
            if (chargedForms != null) {
                for (String form : chargedForms) {
                    String clean = FusionSessionSavedData.bounded(form, 192);
                    // Blank forms are skipped, duplicates collapse in the set and at most 64 forms
                    // are kept.
                    if (!clean.isEmpty() && this.chargedForms.size() < 64) this.chargedForms.add(clean);
                }
            }
            // A negative recovery mask or recovery time clamps to zero.
            this.recoveryMask = Math.max(0, recoveryMask);
            this.recoveryAt = Math.max(0L, recoveryAt);
        }

        public UUID id() { return id; }
        public long requestKey() { return requestKey; }
        public FusionLifecycleState state() { return state; }
        public FusionMethod method() { return method; }
        public UUID controller() { return controller; }
        public List<FusionParticipantSnapshot> contributors() { return Collections.unmodifiableList(contributors); }
        /**
         * NPC snapshots are excluded, so the indexes used by recovered, markRecovered and
         * recoveryComplete count player contributors only.
         */
        public List<UUID> contributorUuids() { return contributors.stream().filter(contributor -> !contributor.npc()).map(FusionParticipantSnapshot::uuid).toList(); }
        public long formedAt() { return formedAt; }
        public long activeAt() { return activeAt; }
        public long endAt() { return endAt; }
        public long warningAt() { return warningAt; }
        public boolean permanent() { return permanent; }
        public boolean safeUnfuse() { return safeUnfuse; }
        public String consent() { return consent; }
        public String error() { return error; }
        public Set<String> chargedForms() { return Collections.unmodifiableSet(chargedForms); }
        public int recoveryMask() { return recoveryMask; }
        public long recoveryAt() { return recoveryAt; }

        /**
         * Returns false when the current state's rule forbids next; a request for the same state
         * returns true without any change, provided canTransitionTo allows it.
         */
        public boolean transition(FusionLifecycleState next) {
            if (!state.canTransitionTo(next)) return false;
            if (state == next) return true;
            state = next;
            return true;
        }

        /**
         * Each cleaned signature is charged once. The call returns false for a permanent session,
         * a blank signature, a non-positive penalty or an already charged form. On success endAt
         * comes from FusionTiming.penalizedEnd and warningAt moves to 1200 ticks before it, but no
         * earlier than now.
         */
        public boolean chargeForm(String signature, long now, long penalty) {
            String clean = FusionSessionSavedData.bounded(signature, 192);
            if (permanent || clean.isEmpty() || penalty <= 0L || !chargedForms.add(clean)) return false;
            endAt = FusionTiming.penalizedEnd(now, endAt, penalty);
            warningAt = Math.max(now, endAt - FusionTiming.WARNING_TICKS);
            return true;
        }

        public void setError(String error) { this.error = FusionSessionSavedData.bounded(error, 192); }
        public void setConsent(String consent) { this.consent = FusionSessionSavedData.bounded(consent, 96); }
        /**
         * Safe unfuse can never be switched on for a permanent session.
         */
        public void setSafeUnfuse(boolean safe) { safeUnfuse = safe && !permanent; }

        /**
         * Both times are clamped to now or later; for example, now 500 and end 300 give endAt 500
         * and warningAt max(500, -700) = 500.
         */
        public void setEndAt(long now, long end) {
            // Permanent fusions never derive a fictitious expiration.
            if (permanent) return;
            endAt = Math.max(now, end);
            warningAt = Math.max(now, endAt - FusionTiming.WARNING_TICKS);
        }

        /** Moves to SPLIT and schedules recovery; returns true only if the session is now split. */
        public boolean beginSplit(long now, long presentationTicks) {
            // When SPLIT is not reachable, the method reports whether the session is already
            // split, so a repeated call still returns true without rescheduling recovery.
            if (!state.canTransitionTo(FusionLifecycleState.SPLIT)) return state == FusionLifecycleState.SPLIT;
            state = FusionLifecycleState.SPLIT;
            safeUnfuse = false;
            // Recovery is always at least one tick ahead; for example, now 1000 with
            // presentationTicks 0 gives 1001. The outer max keeps recoveryAt at now if the sum
            // overflows.
            recoveryAt = Math.max(now, now + Math.max(1L, presentationTicks));
            return true;
        }

        /**
         * Sets bits only for indexes 0 to 29 and ignores all others; an index counts positions in
         * contributorUuids order.
         */
        public void markRecovered(int contributorIndex) {
            if (contributorIndex >= 0 && contributorIndex < 30) recoveryMask |= 1 << contributorIndex;
        }
        /**
         * The index must also fall below the current player count, so bits beyond that count read
         * as not recovered.
         */
        public boolean recovered(int contributorIndex) {
            return contributorIndex >= 0 && contributorIndex < contributorUuids().size()
                && (recoveryMask & (1 << contributorIndex)) != 0;
        }

        /**
         * Builds a mask of the low bits, one per player; for example, 3 players give expected
         * 0b111, so a mask of 0b101 is incomplete. A session with no player contributors counts as
         * complete.
         */
        public boolean recoveryComplete() {
            int players = contributorUuids().size();
            int expected = (1 << players) - 1;
            return players == 0 || (recoveryMask & expected) == expected;
        }

        /**
         * Starts from a copy of retained so that unknown session keys persist, then overwrites
         * every field this class manages.
         */
        CompoundTag toTag() {
            CompoundTag tag = retained.m_6426_();
            tag.m_128362_("Id", id);
            tag.m_128356_("RequestKey", requestKey);
            tag.m_128359_("State", state.name());
            tag.m_128359_("Method", method.id());
            tag.m_128362_("Controller", controller);
            ListTag contributorList = new ListTag();
            // For each current contributor, the retained compound with the same Uuid serves as a
            // base so its extra keys survive, and the keys from contributor.toTag override it.
            // Retained contributors no longer present are dropped.
            ListTag retainedContributors = retained.m_128437_("Contributors", 10);
            for (FusionParticipantSnapshot contributor : contributors) {
                CompoundTag merged = new CompoundTag();
                for (int index = 0; index < retainedContributors.size(); index++) {
                    CompoundTag candidate = retainedContributors.m_128728_(index);
                    if (candidate.m_128403_("Uuid") && contributor.uuid().equals(candidate.m_128342_("Uuid"))) {
                        merged = candidate.m_6426_();
                        break;
                    }
                }
                CompoundTag contributorTag = contributor.toTag();
                for (String key : contributorTag.m_128431_()) merged.m_128365_(key, contributorTag.m_128423_(key).m_6426_());
                contributorList.add(merged);
            }
            tag.m_128365_("Contributors", contributorList);
            tag.m_128356_("FormedAt", formedAt);
            tag.m_128356_("ActiveAt", activeAt);
            tag.m_128356_("EndAt", endAt);
            tag.m_128356_("WarningAt", warningAt);
            tag.m_128379_("Permanent", permanent);
            tag.m_128379_("SafeUnfuse", safeUnfuse);
            tag.m_128359_("Consent", consent);
            tag.m_128359_("Error", error);
            ListTag charged = new ListTag();
            for (String form : chargedForms) charged.add(StringTag.m_129297_(form));
            tag.m_128365_("ChargedForms", charged);
            tag.m_128405_("RecoveryMask", recoveryMask);
            tag.m_128356_("RecoveryAt", recoveryAt);
            return tag;
        }

        /**
         * Returns null on any structural problem, which makes load turn the whole record
         * read-only. It requires Id and Controller UUIDs, an optional Schema that is exactly int
         * 1, a known State name and a Method whose id matches case-insensitively, with hyphens
         * read as underscores.
         */
        static Session fromTag(CompoundTag tag) {
            if (!tag.m_128403_("Id") || !tag.m_128403_("Controller")) return null;
            if (tag.m_128441_("Schema") && (!tag.m_128425_("Schema", 3) || tag.m_128451_("Schema") != 1)) return null;
            FusionLifecycleState state;
            try { state = FusionLifecycleState.valueOf(tag.m_128461_("State")); }
            catch (IllegalArgumentException ignored) { return null; }
            FusionMethod method = null;
            // The loop has no break, so if several ids match, the last match wins.
            for (FusionMethod candidate : FusionMethod.values()) if (candidate.id().equalsIgnoreCase(tag.m_128461_("Method").replace('-', '_'))) method = candidate;
            ArrayList<FusionParticipantSnapshot> contributors = new ArrayList<>();
            if (method == null || !tag.m_128425_("Contributors", 9)) return null;
            ListTag list = tag.m_128437_("Contributors", 10);
            // Requires one to five contributors. Each needs a unique Uuid and a compound Stats,
            // and when present Noea must be a compound, while Inventory and Curios must be lists
            // of compounds.
            if (list.isEmpty() || list.size() > 5) return null;
            LinkedHashSet<UUID> contributorIds = new LinkedHashSet<>();
            for (int i = 0; i < list.size() && i < 5; i++) {
                CompoundTag snapshot = list.m_128728_(i);
                if (!snapshot.m_128403_("Uuid") || !contributorIds.add(snapshot.m_128342_("Uuid"))
                    || !snapshot.m_128425_("Stats", 10)) return null;
                if (snapshot.m_128441_("Schema") && (!snapshot.m_128425_("Schema", 3) || snapshot.m_128451_("Schema") != 1)) return null;
                for (String key : List.of("Noea")) {
                    if (snapshot.m_128441_(key) && !snapshot.m_128425_(key, 10)) return null;
                }
                for (String key : List.of("Inventory", "Curios")) {
                    if (snapshot.m_128441_(key) && (!snapshot.m_128425_(key, 9)
                        || snapshot.m_128423_(key) instanceof ListTag malformed && !malformed.isEmpty() && malformed.m_7264_() != 10)) return null;
                }
                contributors.add(FusionParticipantSnapshot.fromTag(list.m_128728_(i)));
            }
            LinkedHashSet<String> charged = new LinkedHashSet<>();
            // A missing ChargedForms key or one that is not a string list yields no forms; at most
            // 64 entries are read.
            ListTag chargedTags = tag.m_128437_("ChargedForms", 8);
            for (int i = 0; i < chargedTags.size() && i < 64; i++) charged.add(chargedTags.m_128778_(i));
            Session session = new Session(tag.m_128342_("Id"), tag.m_128454_("RequestKey"), state, method, tag.m_128342_("Controller"),
                contributors, tag.m_128454_("FormedAt"), tag.m_128454_("ActiveAt"), tag.m_128454_("EndAt"), tag.m_128454_("WarningAt"),
                tag.m_128471_("Permanent"), tag.m_128471_("SafeUnfuse"), tag.m_128461_("Consent"), tag.m_128461_("Error"), charged,
                tag.m_128451_("RecoveryMask"), tag.m_128454_("RecoveryAt"));
            // Keeps the whole parsed tag so that toTag can preserve keys this class does not read.
            session.retained = tag.m_6426_();
            return session;
        }
    }

    /**
     * null becomes empty, line breaks become spaces before trimming, and the result is then cut to
     * limit characters; for example, " a\nb " becomes "a b".
     */
    private static String bounded(String value, int limit) {
        if (value == null) return "";
        String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
        if (clean.length() <= limit) return clean;
        return clean.substring(0, limit);
    }
}
