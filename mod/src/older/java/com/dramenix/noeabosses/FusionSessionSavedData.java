/*
 * Keeps a capped, insertion-ordered registry of fusion sessions keyed by UUID and saves it as a
 * tag list with a version number. get returns one shared instance through the server's level
 * storage, load rebuilds it from a tag, and m_7176_ writes it back. put and remove call m_77762_
 * after they change the map. A Session has no link back to this container, so code that edits one
 * in place must call changed() itself. Every Session passes through the same private constructor,
 * so new sessions and those read by fromTag obey the same limits on counts, string lengths and
 * time order.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Saved fusion sessions, stored on the overworld. */
public final class FusionSessionSavedData extends SavedData {
    /**
     * Written as the Version entry by m_7176_.
     */
    public static final int VERSION = 1;
    private static final String DATA_NAME = "noeabosses_fusion_sessions";
    /**
     * Cap on stored sessions. load enforces it by dropping extra entries in list order, and put
     * enforces it by eviction or refusal.
     */
    private static final int MAX_SESSIONS = 256;
    /**
     * Insertion order drives the order of saving, the first match in findByContributor and the
     * choice of victim in put. Replacing an existing key keeps its original position.
     */
    private final LinkedHashMap<UUID, Session> sessions = new LinkedHashMap<>();

    /**
     * Every level is redirected to the one the code holds as overworld, so all dimensions share
     * one instance. load is used when stored data exists; otherwise the no-argument constructor
     * supplies an empty set.
     */
    public static FusionSessionSavedData get(ServerLevel level) {
        ServerLevel overworld = level.m_7654_().m_129783_();
        return overworld.m_8895_().m_164861_(
                FusionSessionSavedData::load, FusionSessionSavedData::new, DATA_NAME);
    }

    public static FusionSessionSavedData load(CompoundTag tag) {
        FusionSessionSavedData data = new FusionSessionSavedData();
        // 10 = compound tag type
        ListTag sessions = tag.m_128437_("Sessions", 10);
        // Entries for which fromTag returns null are skipped without counting toward the cap. A
        // repeated Id overwrites the earlier entry but keeps its slot.
        for (int i = 0; i < sessions.size() && data.sessions.size() < MAX_SESSIONS; i++) {
            Session session = Session.fromTag(sessions.m_128728_(i));
            if (session != null) data.sessions.put(session.id(), session);
        }
        return data;
    }

    /**
     * Sessions are written in map order. On reload, each one is clamped again by the Session
     * constructor.
     */
    @Override public CompoundTag m_7176_(CompoundTag tag) {
        tag.m_128405_("Version", VERSION);
        ListTag list = new ListTag();
        for (Session session : sessions.values()) list.add(session.toTag());
        tag.m_128365_("Sessions", list);
        return tag;
    }

    /**
     * Read-only view backed by the live map, so it reflects later puts and removes. Calling put or
     * remove while iterating it makes the iterator fail fast.
     */
    public Collection<Session> sessions() {
        return Collections.unmodifiableCollection(sessions.values());
    }

    public Session get(UUID id) {
        return sessions.get(id);
    }

    /**
     * Matches only non-NPC contributors and returns the first matching session in insertion order.
     */
    public Session findByContributor(UUID player) {
        if (player == null) return null;
        for (Session session : sessions.values()) {
            if (session.contributorUuids().contains(player)) return session;
        }
        return null;
    }

    /**
     * Replacing an id that is already stored never evicts anything. For example, with 256 stored
     * and a new id, the first RECOVERY session in insertion order is removed. If there is none,
     * the new session is dropped and the caller gets no signal.
     */
    public void put(Session session) {
        if (session == null) return;
        if (!sessions.containsKey(session.id()) && sessions.size() >= MAX_SESSIONS) {
            // When full, only a session in RECOVERY may be evicted to make room.
            UUID removable = sessions.entrySet().stream()
                    .filter(entry -> entry.getValue().state() == FusionLifecycleState.RECOVERY)
                    .map(Map.Entry::getKey).findFirst().orElse(null);
            if (removable == null) return;
            sessions.remove(removable);
        }
        sessions.put(session.id(), session);
        m_77762_();
    }

    /**
     * An absent id returns false and makes no m_77762_ call.
     */
    public boolean remove(UUID id) {
        if (sessions.remove(id) == null) return false;
        m_77762_();
        return true;
    }

    /**
     * Needed after mutating a Session obtained from get, findByContributor or sessions().
     */
    public void changed() {
        m_77762_();
    }

    /** Mutable lifecycle record of one fusion. */
    public static final class Session {
        private final UUID id;
        private final long requestKey;
        private FusionLifecycleState state;
        private final FusionMethod method;
        private final UUID controller;
        /**
         * At most five snapshots with distinct uuids, kept in first-seen order.
         */
        private final ArrayList<FusionParticipantSnapshot> contributors;
        private long formedAt;
        private long activeAt;
        private long endAt;
        /**
         * Kept between activeAt and endAt, or Long.MAX_VALUE when the session is permanent.
         */
        private long warningAt;
        private boolean permanent;
        private boolean safeUnfuse;
        private String consent;
        private String error;
        /**
         * At most 64 distinct, non-empty strings of up to 192 characters each.
         */
        private final LinkedHashSet<String> chargedForms;
        /**
         * Bit i is set by markRecovered(i).
         */
        private int recoveryMask;
        private long recoveryAt;

        public Session(UUID id, long requestKey, FusionLifecycleState state, FusionMethod method, UUID controller,
                List<FusionParticipantSnapshot> contributors, long formedAt, long activeAt, long endAt,
                boolean permanent) {
            // warningAt defaults to WARNING_TICKS before endAt, but no earlier than activeAt.
            // safeUnfuse starts as the opposite of permanent, consent as "committed", with no
            // error, no charged forms and no recovery progress.
            this(id, requestKey, state, method, controller, contributors, formedAt, activeAt, endAt,
                    Math.max(activeAt, endAt - FusionTiming.WARNING_TICKS), permanent, !permanent, "committed", "",
                    Set.of(), 0, 0L);
        }

        private Session(UUID id, long requestKey, FusionLifecycleState state, FusionMethod method, UUID controller,
                List<FusionParticipantSnapshot> contributors, long formedAt, long activeAt, long endAt, long warningAt,
                boolean permanent, boolean safeUnfuse, String consent, String error, Set<String> chargedForms,
                int recoveryMask, long recoveryAt) {
            this.id = id;
            this.requestKey = Math.max(0L, requestKey);
            // A null state becomes RECOVERY, the only state put can evict.
            this.state = state == null ? FusionLifecycleState.RECOVERY : state;
            this.method = method == null ? FusionMethod.DANCE : method;
            this.controller = controller == null ? new UUID(0L, 0L) : controller;
            this.contributors = new ArrayList<>();
            if (contributors != null) {
                for (FusionParticipantSnapshot contributor : contributors) {
                    // Nulls are skipped, and a later snapshot with a uuid already kept is skipped
                    // too, so the first occurrence wins. The list stops growing at five.
                    if (contributor != null && this.contributors.size() < 5
                            && this.contributors.stream().noneMatch(old -> old.uuid().equals(contributor.uuid()))) {
                        this.contributors.add(contributor);
                    }
                }
            }
            // These clamps enforce 0 <= formedAt <= activeAt <= warningAt <= endAt. For example,
            // formedAt -5, activeAt 3, endAt 2 becomes formedAt 0, activeAt 3, endAt 3, warningAt
            // 3.
            this.formedAt = Math.max(0L, formedAt);
            this.activeAt = Math.max(this.formedAt, activeAt);
            // permanent survives only if the method supports it. It then pins endAt and warningAt
            // to Long.MAX_VALUE and forces safeUnfuse off.
            this.permanent = permanent && this.method.supportsPermanent();
            this.endAt = this.permanent ? Long.MAX_VALUE : Math.max(this.activeAt, endAt);
            this.warningAt = this.permanent ? Long.MAX_VALUE : Math.max(this.activeAt,
                    Math.min(this.endAt, warningAt));
            this.safeUnfuse = safeUnfuse && !this.permanent;
            this.consent = bounded(consent, 96);
            this.error = bounded(error, 192);
            this.chargedForms = new LinkedHashSet<>();
            if (chargedForms != null) {
                for (String form : chargedForms) {
                    String value = bounded(form, 192);
                    // Strings that are empty after trimming are dropped, and duplicates collapse
                    // in the set.
                    if (!value.isEmpty() && this.chargedForms.size() < 64) this.chargedForms.add(value);
                }
            }
            // Negative masks and times are clamped to zero.
            this.recoveryMask = Math.max(0, recoveryMask);
            this.recoveryAt = Math.max(0L, recoveryAt);
        }

        public UUID id() { return id; }
        public long requestKey() { return requestKey; }
        public FusionLifecycleState state() { return state; }
        public FusionMethod method() { return method; }
        public UUID controller() { return controller; }
        public List<FusionParticipantSnapshot> contributors() {
            return Collections.unmodifiableList(contributors);
        }
        /**
         * NPC snapshots are left out, so recoveryComplete counts only players. The order otherwise
         * follows contributors.
         */
        public List<UUID> contributorUuids() {
            return contributors.stream()
                    .filter(snapshot -> !snapshot.npc())
                    .map(FusionParticipantSnapshot::uuid)
                    .toList();
        }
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

        public boolean transition(FusionLifecycleState next) {
            // Returns true whenever canTransitionTo allows next. If it refuses, state stays
            // unchanged and false is returned.
            if (!state.canTransitionTo(next)) return false;
            if (state != next) state = next;
            return true;
        }

        public boolean chargeForm(String signature, long now, long penalty) {
            String value = bounded(signature, 192);
            // Each signature is charged once, after the same trimming used for stored forms.
            // Permanent sessions, an empty signature, a non-positive penalty or an already-charged
            // form all return false without touching any times.
            if (permanent || value.isEmpty() || penalty <= 0L || !chargedForms.add(value)) return false;
            endAt = FusionTiming.penalizedEnd(now, endAt, penalty);
            // Unlike the constructor, this clamps warningAt to now rather than activeAt.
            warningAt = Math.max(now, endAt - FusionTiming.WARNING_TICKS);
            return true;
        }

        public void setError(String error) {
            this.error = bounded(error, 192);
        }

        public void setConsent(String value) {
            consent = bounded(value, 96);
        }

        public void setSafeUnfuse(boolean value) {
            // Stays false for permanent sessions.
            safeUnfuse = value && !permanent;
        }

        public void setEndAt(long now, long value) {
            // Ignored for permanent sessions. The end is never set before now, and warningAt falls
            // WARNING_TICKS earlier, but no earlier than now.
            if (permanent) return;
            endAt = Math.max(now, value);
            warningAt = Math.max(now, endAt - FusionTiming.WARNING_TICKS);
        }

        /** Moves the session to SPLIT and schedules recovery after the presentation ticks. */
        public boolean beginSplit(long now, long presentationTicks) {
            if (!state.canTransitionTo(FusionLifecycleState.SPLIT)) {
                // When SPLIT is not reachable, returns true only if the session is already SPLIT.
                // Repeat calls therefore succeed without moving recoveryAt.
                return state == FusionLifecycleState.SPLIT;
            }
            state = FusionLifecycleState.SPLIT;
            safeUnfuse = false;
            // Recovery lands at least one tick after now; for example, now 100 with 0 presentation
            // ticks gives 101. If the sum overflows to below now, the outer max falls back to now.
            recoveryAt = Math.max(now, now + Math.max(1L, presentationTicks));
            return true;
        }

        public void markRecovered(int index) {
            // Indices outside 0 to 29 are ignored.
            if (index >= 0 && index < 30) recoveryMask |= 1 << index;
        }

        public boolean recoveryComplete() {
            int players = contributorUuids().size();
            // With zero players, recovery is complete at once. With three players the mask must
            // equal exactly 7 (binary 111), so a mask with any higher bit set never counts as
            // complete.
            return players == 0 || recoveryMask == ((1 << players) - 1);
        }

        /**
         * Keys mirror fromTag. method is stored through id() and read back with
         * FusionMethod.parse.
         */
        CompoundTag toTag() {
            CompoundTag tag = new CompoundTag();
            tag.m_128362_("Id", id);
            tag.m_128356_("RequestKey", requestKey);
            tag.m_128359_("State", state.name());
            tag.m_128359_("Method", method.id());
            tag.m_128362_("Controller", controller);
            ListTag snapshots = new ListTag();
            for (FusionParticipantSnapshot contributor : contributors) snapshots.add(contributor.toTag());
            tag.m_128365_("Contributors", snapshots);
            tag.m_128356_("FormedAt", formedAt);
            tag.m_128356_("ActiveAt", activeAt);
            tag.m_128356_("EndAt", endAt);
            tag.m_128356_("WarningAt", warningAt);
            tag.m_128379_("Permanent", permanent);
            tag.m_128379_("SafeUnfuse", safeUnfuse);
            tag.m_128359_("Consent", consent);
            tag.m_128359_("Error", error);
            ListTag forms = new ListTag();
            for (String form : chargedForms) forms.add(StringTag.m_129297_(form));
            tag.m_128365_("ChargedForms", forms);
            tag.m_128405_("RecoveryMask", recoveryMask);
            tag.m_128356_("RecoveryAt", recoveryAt);
            return tag;
        }

        static Session fromTag(CompoundTag tag) {
            // If either check on Id or Controller fails, returns null, which load skips.
            if (!tag.m_128403_("Id") || !tag.m_128403_("Controller")) return null;
            FusionLifecycleState state;
            try {
                // An unknown state name falls back to RECOVERY.
                state = FusionLifecycleState.valueOf(tag.m_128461_("State"));
            } catch (IllegalArgumentException ignored) {
                state = FusionLifecycleState.RECOVERY;
            }
            // 10 = compound tag type, 8 = string tag type
            ListTag snapshotTags = tag.m_128437_("Contributors", 10);
            ArrayList<FusionParticipantSnapshot> snapshots = new ArrayList<>();
            // Reads at most five snapshots. The constructor then drops nulls and duplicate uuids.
            for (int i = 0; i < snapshotTags.size() && i < 5; i++) {
                snapshots.add(FusionParticipantSnapshot.fromTag(snapshotTags.m_128728_(i)));
            }
            LinkedHashSet<String> charged = new LinkedHashSet<>();
            ListTag forms = tag.m_128437_("ChargedForms", 8);
            // Reads at most 64 entries; the constructor bounds and filters them again.
            for (int i = 0; i < forms.size() && i < 64; i++) charged.add(forms.m_128778_(i));
            return new Session(tag.m_128342_("Id"), tag.m_128454_("RequestKey"), state,
                    FusionMethod.parse(tag.m_128461_("Method")), tag.m_128342_("Controller"), snapshots,
                    tag.m_128454_("FormedAt"), tag.m_128454_("ActiveAt"), tag.m_128454_("EndAt"),
                    tag.m_128454_("WarningAt"), tag.m_128471_("Permanent"), tag.m_128471_("SafeUnfuse"),
                    tag.m_128461_("Consent"), tag.m_128461_("Error"), charged, tag.m_128451_("RecoveryMask"),
                    tag.m_128454_("RecoveryAt"));
        }

        private static String bounded(String value, int maximum) {
            if (value == null) return "";
            // Line breaks become spaces before trimming, so "  a\nb " becomes "a b". The result is
            // then cut to maximum characters, and null yields an empty string.
            String clean = value.replace('\n', ' ').replace('\r', ' ').trim();
            return clean.length() <= maximum ? clean : clean.substring(0, maximum);
        }
    }
}
