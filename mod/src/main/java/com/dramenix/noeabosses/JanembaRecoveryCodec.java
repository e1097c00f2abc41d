/*
 * Writes and checks the NBT recovery record for the Janemba world boss, stored under KEY:
 * contribution scores, session participants and revive progress. valid must accept a record before
 * decodeScores, decodeParticipants or decodeProgress read it, because the decoders cast and read
 * fields without checking them. Each capture method starts every row from the earlier row with the
 * same id, so extra top-level keys carry over. liveScoresCompatible compares a saved record with
 * the live "janemba" contribution board.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.mixin.NativeJanembaParticipantAccessor;
import com.dramenix.noeabosses.mixin.NativeJanembaScoreAccessor;
import com.dragonminez.server.world.worldboss.WorldBossContribution;
import com.dragonminez.server.world.worldboss.WorldBossContribution.DamageKind;
import com.dragonminez.server.world.worldboss.WorldBossContribution.HealKind;
import com.dragonminez.server.world.worldboss.WorldBossContribution.MitigationKind;
import com.dragonminez.server.world.worldboss.WorldBossContribution.Score;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class JanembaRecoveryCodec {
    public static final String KEY = "NoeaJanembaRecovery";
    /**
     * Caps list rows and Received keys, so an oversized record fails validation instead of being
     * decoded.
     */
    private static final int MAX_ROWS = 4096;

    private JanembaRecoveryCodec() {}

    /**
     * Checks run in order and stop at the first failure. Any tag that is not a compound returns
     * false. The order is: schema 1, then the expected boss id and dimension, then an Anchor equal
     * to expectedAnchor's m_121878_ value, then State "active" or "closed", then a non-negative
     * CapturedAt, then the session, then each contribution row.
     */
    public static boolean valid(Tag raw, UUID expectedBossId, String expectedDimension, BlockPos expectedAnchor) {
        if (!(raw instanceof CompoundTag record)) return false;
        if (!integer(record, "Schema") || record.m_128451_("Schema") != 1) return false;
        if (!record.m_128403_("BossId") || !record.m_128342_("BossId").equals(expectedBossId)) return false;
        if (!string(record, "Dimension") || !record.m_128461_("Dimension").equals(expectedDimension)) return false;
        if (!record.m_128425_("Anchor", 4) || record.m_128454_("Anchor") != expectedAnchor.m_121878_()) return false;
        if (!string(record, "State") || !Set.of("active", "closed").contains(record.m_128461_("State"))) return false;
        if (!record.m_128425_("CapturedAt", 4) || record.m_128454_("CapturedAt") < 0L) return false;
        if (!record.m_128425_("Session", 10)
                || !compoundList(record, "Contributions")) return false;
        CompoundTag session = record.m_128469_("Session");
        // Started is checked against CapturedAt, so a session cannot begin after its own snapshot.
        if (!sessionValid(session, record.m_128454_("CapturedAt"))) return false;
        Set<UUID> ids = new HashSet<>();
        for (Tag value : record.m_128437_("Contributions", 10)) {
            CompoundTag entry = (CompoundTag) value;
            // ids.add returns false for a repeated Id. Two rows for the same player therefore fail
            // the whole record, instead of one silently replacing the other in decodeScores.
            if (!scoreValid(entry) || !ids.add(entry.m_128342_("Id"))) return false;
        }
        return true;
    }

    public static boolean sessionValid(CompoundTag session, long capturedAt) {
        // With CapturedAt 500, a Started of 0 to 500 passes and 501 fails. Scaled must be a
        // non-negative int, and both lists must pass compoundList.
        if (!session.m_128425_("Started", 4)
                || session.m_128454_("Started") < 0L
                || session.m_128454_("Started") > capturedAt
                || !integer(session, "Scaled") || session.m_128451_("Scaled") < 0
                || !compoundList(session, "Participants") || !compoundList(session, "ReviveProgress")) return false;
        Set<UUID> participants = new HashSet<>();
        for (Tag value : session.m_128437_("Participants", 10)) {
            CompoundTag participant = (CompoundTag) value;
            // Each participant needs a unique Id, a Name, non-negative Lives and a KnockedOut byte
            // that is exactly 0 or 1; any other byte value is rejected.
            if (!participant.m_128403_("Id")
                    || !participants.add(participant.m_128342_("Id"))
                    || !string(participant, "Name")
                    || !integer(participant, "Lives")
                    || participant.m_128451_("Lives") < 0
                    || !participant.m_128425_("KnockedOut", 1)
                    || participant.m_128445_("KnockedOut") != 0 && participant.m_128445_("KnockedOut") != 1) return false;
        }
        // Revive progress may only reference known participants.
        Set<UUID> progress = new HashSet<>();
        for (Tag value : session.m_128437_("ReviveProgress", 10)) {
            CompoundTag revive = (CompoundTag) value;
            // Revive Ids must also be unique among themselves, and Ticks must not be negative.
            if (!revive.m_128403_("Id")
                    || !progress.add(revive.m_128342_("Id"))
                    || !participants.contains(revive.m_128342_("Id"))
                    || !integer(revive, "Ticks") || revive.m_128451_("Ticks") < 0) return false;
        }
        return true;
    }

    /**
     * The row layout is the one captureScores writes: three metric compounds, HealedValue, and a
     * Received compound of at most MAX_ROWS keys. Received key names are free, but every value
     * must be an amount.
     */
    static boolean scoreValid(CompoundTag entry) {
        return entry.m_128403_("Id") && string(entry, "Name") && integer(entry, "Aura")
                && metricsValid(entry, "Damage", WorldBossContribution.DamageKind.values())
                && metricsValid(entry, "Mitigated", WorldBossContribution.MitigationKind.values())
                && metricsValid(entry, "Healed", WorldBossContribution.HealKind.values())
                && amount(entry, "HealedValue")
                && entry.m_128425_("Received", 10)
                && entry.m_128469_("Received").m_128440_() <= MAX_ROWS
                && entry.m_128469_("Received").m_128431_().stream().allMatch(key -> amount(entry.m_128469_("Received"), key));
    }

    private static boolean metricsValid(CompoundTag entry, String key, Enum<?>[] values) {
        if (!entry.m_128425_(key, 10)) return false;
        CompoundTag tag = entry.m_128469_(key);
        // The key count must equal the number of enum constants, and every constant's name must be
        // an amount. Once all the names are present, no extra key fits, so adding or renaming a
        // constant makes old rows invalid.
        return tag.m_128440_() == values.length
                && java.util.Arrays.stream(values).allMatch(value -> amount(tag, value.name()));
    }

    private static boolean amount(CompoundTag tag, String key) {
        // Rejects NaN, infinities and negative values, while 0.0 passes.
        return tag.m_128425_(key, 6)
                && Double.isFinite(tag.m_128459_(key))
                && tag.m_128459_(key) >= 0.0D;
    }

    private static boolean integer(CompoundTag tag, String key) {
        return tag.m_128425_(key, 3);
    }

    private static boolean string(CompoundTag tag, String key) {
        return tag.m_128425_(key, 8);
    }

    private static boolean compoundList(CompoundTag tag, String key) {
        // A value that is not a list, or a list over 4096 rows, fails. An empty list passes
        // whatever its element type; otherwise its elements must be of type 10.
        if (!(tag.m_128423_(key) instanceof ListTag list) || list.size() > MAX_ROWS) return false;
        return list.isEmpty() || list.m_7264_() == 10;
    }

    // Returns a copy of the earlier row with this id so unknown keys survive a rewrite.
    public static CompoundTag previousRow(CompoundTag previous, String key, UUID id) {
        // The first matching row wins. With no match the row starts as an empty compound.
        for (Tag value : previous.m_128437_(key, 10)) {
            CompoundTag entry = (CompoundTag) value;
            if (entry.m_128403_("Id") && id.equals(entry.m_128342_("Id"))) return entry.m_6426_();
        }
        return new CompoundTag();
    }

    public static ListTag captureScores(CompoundTag previous) {
        ListTag output = new ListTag();
        // Rows follow snapshot order. Top-level keys come from the earlier row, but Damage,
        // Mitigated, Healed and Received are rebuilt from scratch. Stale keys inside them are
        // dropped, so each metric compound holds exactly one key per enum constant, as scoreValid
        // requires.
        for (Score score : WorldBossContribution.snapshot("janemba")) {
            CompoundTag entry = previousRow(previous, "Contributions", score.id());
            entry.m_128362_("Id", score.id());
            entry.m_128359_("Name", score.name());
            entry.m_128405_("Aura", score.auraRgb());
            CompoundTag damage = new CompoundTag();
            CompoundTag mitigated = new CompoundTag();
            CompoundTag healed = new CompoundTag();
            CompoundTag received = new CompoundTag();
            for (DamageKind kind : DamageKind.values()) damage.m_128347_(kind.name(), score.damage(kind));
            for (MitigationKind kind : MitigationKind.values()) mitigated.m_128347_(kind.name(), score.mitigated(kind));
            for (HealKind kind : HealKind.values()) healed.m_128347_(kind.name(), score.healed(kind));
            for (Map.Entry<String, Double> value : score.received().entrySet()) received.m_128347_(value.getKey(), value.getValue());
            entry.m_128365_("Damage", damage);
            entry.m_128365_("Mitigated", mitigated);
            entry.m_128365_("Healed", healed);
            entry.m_128365_("Received", received);
            entry.m_128347_("HealedValue", score.healedValue());
            output.add(entry);
        }
        return output;
    }

    public static Map<UUID, Score> decodeScores(CompoundTag record) {
        // LinkedHashMap keeps the saved row order. Metric values are read by constant name and
        // stored by ordinal, so the order of keys inside a compound does not matter.
        Map<UUID, Score> output = new LinkedHashMap<>();
        for (Tag value : record.m_128437_("Contributions", 10)) {
            CompoundTag entry = (CompoundTag) value;
            Score score = NativeJanembaScoreAccessor.noea$create(entry.m_128342_("Id"));
            // Throws ClassCastException unless the created score implements
            // NativeJanembaScoreAccessor.
            var accessor = (NativeJanembaScoreAccessor) (Object) score;
            accessor.noea$name(entry.m_128461_("Name"));
            accessor.noea$aura(entry.m_128451_("Aura"));
            for (DamageKind kind : DamageKind.values()) {
                accessor.noea$damage()[kind.ordinal()] = entry.m_128469_("Damage").m_128459_(kind.name());
            }
            for (MitigationKind kind : MitigationKind.values()) {
                accessor.noea$mitigated()[kind.ordinal()] = entry.m_128469_("Mitigated").m_128459_(kind.name());
            }
            for (HealKind kind : HealKind.values()) {
                accessor.noea$healed()[kind.ordinal()] = entry.m_128469_("Healed").m_128459_(kind.name());
            }
            CompoundTag received = entry.m_128469_("Received");
            for (String key : received.m_128431_()) accessor.noea$received().put(key, received.m_128459_(key));
            accessor.noea$healedValue(entry.m_128459_("HealedValue"));
            // A repeated Id would replace the earlier entry here, which is why valid rejects
            // duplicates beforehand.
            output.put(score.id(), score);
        }
        return output;
    }

    public static boolean liveScoresCompatible(CompoundTag saved) {
        // With no live contributors there is nothing to conflict with, so any saved record is
        // accepted.
        if (!WorldBossContribution.hasContributors("janemba")) return true;
        // Capturing with saved as the previous record copies saved's extra keys into the live
        // rows, so the comparison below can only differ on real values.
        ListTag current = captureScores(saved);
        ListTag expected = saved.m_128437_("Contributions", 10);
        if (current.size() != expected.size()) return false;
        Map<UUID, CompoundTag> wanted = new HashMap<>();
        for (Tag value : expected) {
            CompoundTag entry = (CompoundTag) value;
            wanted.put(entry.m_128342_("Id"), entry);
        }
        for (Tag value : current) {
            CompoundTag entry = (CompoundTag) value;
            // A live id with no saved row looks up null and fails. For example, if saved has A and
            // B and live has A and C, the sizes match but C has no saved row, so the result is
            // false. Doubles must match exactly, so any score change since the snapshot makes the
            // record incompatible.
            if (!entry.equals(wanted.get(entry.m_128342_("Id")))) return false;
        }
        return true;
    }

    public static ListTag captureParticipants(Map<UUID, ?> live, CompoundTag previous) {
        ListTag output = new ListTag();
        for (Map.Entry<UUID, ?> source : live.entrySet()) {
            // Each map value must implement NativeJanembaParticipantAccessor, or the cast throws.
            var accessor = (NativeJanembaParticipantAccessor) source.getValue();
            // The row is looked up by the map key but written with the participant's own id. If
            // the two ids differ, this throws rather than mixing rows.
            if (!source.getKey().equals(accessor.noea$id())) {
                throw new IllegalStateException("Native participant identity conflict");
            }
            CompoundTag entry = previousRow(previous, "Participants", source.getKey());
            entry.m_128362_("Id", accessor.noea$id());
            entry.m_128359_("Name", accessor.noea$name());
            entry.m_128405_("Lives", accessor.noea$lives());
            entry.m_128379_("KnockedOut", accessor.noea$knockedOut());
            output.add(entry);
        }
        return output;
    }

    // Rebuilds the native participant objects through their non-public constructor.
    public static Map<UUID, Object> decodeParticipants(CompoundTag session) {
        try {
            // The nested participant class is found by name and its (UUID, String, int)
            // constructor is opened by reflection. If either the class or that signature is
            // missing, every call throws IllegalStateException carrying the cause.
            Class<?> type = Class.forName(
                    "com.dragonminez.server.world.worldboss.WorldBossSession$Participant");
            Constructor<?> constructor = type.getDeclaredConstructor(
                    UUID.class, String.class, int.class);
            constructor.setAccessible(true);
            Map<UUID, Object> result = new LinkedHashMap<>();
            for (Tag value : session.m_128437_("Participants", 10)) {
                CompoundTag entry = (CompoundTag) value;
                UUID id = entry.m_128342_("Id");
                // KnockedOut is not a constructor argument, so it is set through the accessor
                // after construction.
                Object participant = constructor.newInstance(
                        id, entry.m_128461_("Name"), entry.m_128451_("Lives"));
                ((NativeJanembaParticipantAccessor) participant).noea$knockedOut(
                        entry.m_128471_("KnockedOut"));
                result.put(id, participant);
            }
            return result;
        } catch (ReflectiveOperationException error) {
            throw new IllegalStateException("Pinned native participant constructor unavailable", error);
        }
    }

    /**
     * Rows follow the live map's iteration order, and each starts from the earlier ReviveProgress
     * row for its id.
     */
    public static ListTag captureProgress(Map<UUID, Integer> live, CompoundTag previous) {
        ListTag result = new ListTag();
        for (Map.Entry<UUID, Integer> source : live.entrySet()) {
            CompoundTag entry = previousRow(previous, "ReviveProgress", source.getKey());
            entry.m_128362_("Id", source.getKey());
            entry.m_128405_("Ticks", source.getValue());
            result.add(entry);
        }
        return result;
    }

    public static Map<UUID, Integer> decodeProgress(CompoundTag session) {
        // A HashMap does not keep row order. A repeated Id would keep the last value, though
        // sessionValid rejects repeats.
        Map<UUID, Integer> result = new HashMap<>();
        for (Tag value : session.m_128437_("ReviveProgress", 10)) {
            CompoundTag entry = (CompoundTag) value;
            result.put(entry.m_128342_("Id"), entry.m_128451_("Ticks"));
        }
        return result;
    }
}
