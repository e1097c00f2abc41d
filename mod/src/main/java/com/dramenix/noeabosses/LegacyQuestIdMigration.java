/*
 * Migrates saved quest progress from the 2.1.3 quest id layout to the 2.2.0 one, but only when the
 * payload carries proof of where it came from. markLegacySource stamps an offline snapshot with a
 * provenance marker that holds a SHA-256 of the payload. prepare later checks the shape, the
 * marker and any earlier receipt, rewrites quest ids in every difficulty core, and leaves a
 * receipt that embeds the untouched source, so a repeated call admits the data without
 * transforming it again. A payload that fails a check comes back as a copy, often with a receipt
 * that records the refusal status. After the native save, preserveExtras copies back the keys that
 * save does not write, and every hash comes from digest over a key-sorted rendering of the tag
 * tree.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.quest.Quest;
import com.dragonminez.common.quest.QuestRegistry;
import com.dragonminez.common.quest.QuestService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class LegacyQuestIdMigration {
    /**
     * Root key of the compound that markLegacySource adds; prepare removes it again once it has
     * moved into an APPLIED receipt.
     */
    public static final String PROVENANCE = "NoeaDmzQuestProvenance";
    /**
     * Root key of the receipt compound; its status string decides what a later prepare call
     * returns.
     */
    public static final String RECEIPT = "NoeaDmzQuestMigration";
    /**
     * Pinned artifact digest. markLegacySource refuses any other value, and prepare compares every
     * marker's sourceJarSha256 against it.
     */
    public static final String SOURCE_SHA256 = "5adfa8f48c07584e00e492d9688229dfcf884754d214059e024fb00492e00d79";
    // Old 2.1.3 quest ids and their canonical 2.2.0 ids.
    private static final Map<String, String> IDS = Map.of(
            "saiyan_saga:1", "saiyan_saga:1",
            "saiyan_saga:2", "saiyan_saga:3",
            "saiyan_saga:3", "saiyan_saga:8",
            "saiyan_saga:4", "saiyan_saga:9",
            "saiyan_saga:5", "saiyan_saga:11",
            "saiyan_saga:6", "saiyan_saga:12",
            "saiyan_saga:7", "saiyan_saga:15",
            "saiyan_saga:8", "saiyan_saga:16");
    // Keys the native save writes itself; anything else is copied over by preserveExtras.
    private static final Set<String> CORE = Set.of("quests", "sagaUnlocks", "startRequirementTimings",
            "trackedQuestId", "hostileNpcKeys");
    /**
     * Root keys that preserveExtras never copies back. It also uses this set for the core when the
     * loaded payload is flat and its root is the core.
     */
    private static final Set<String> ROOT = Set.of("difficulty", "questState", "difficultyStates",
            "hardModeEnabled", "difficultyChosen", "storyResetCount", "migratedFor", "partyState", "quests",
            "sagaUnlocks", "startRequirementTimings", "trackedQuestId", "hostileNpcKeys");
    /**
     * Per-quest row keys owned by the native format. Any other row key survives a native save
     * through preserveExtras.
     */
    private static final Set<String> PROGRESS = Set.of("questId", "status", "objectives",
            "objectiveRequirements", "failureCount", "difficulty", "hardMode", "lastCompletedRealMs",
            "timesCompleted", "acceptedGameTime", "acceptedDimension", "objectiveSignature", "rewards");

    /**
     * The data is always a fresh copy of the tree. allowNativeMigration tells the caller whether
     * the native 2.2.0 loader may proceed, and status holds a fixed code such as APPLIED, EMPTY or
     * an UNSUPPORTED_* reason.
     */
    public record Result(CompoundTag data, boolean allowNativeMigration, String status) {
    }

    /**
     * Marks a snapshot with no proven default quests. Setting catalogScopeVerified to false after
     * delegation means that prepare later refuses any payload with progress marked this way as
     * UNSUPPORTED_DEFINITION_PROVENANCE, because the marker still carries catalogSha256.
     */
    public static CompoundTag markLegacySource(CompoundTag source, String sourceArtifactSha256, String snapshotId) {
        CompoundTag marked = markLegacySource(source, sourceArtifactSha256, snapshotId, Set.of());
        marked.m_128469_(PROVENANCE).m_128379_("catalogScopeVerified", false);
        return marked;
    }

    public static CompoundTag markLegacySource(CompoundTag source, String sourceArtifactSha256,
            String snapshotId, Set<String> provenDefaultIds) {
        // The caller must supply the pinned artifact digest and a non-blank snapshot name, or
        // nothing is marked.
        if (!SOURCE_SHA256.equals(sourceArtifactSha256) || snapshotId == null || snapshotId.isBlank()) {
            throw new IllegalArgumentException("A pinned 2.1.3 artifact and named offline snapshot are required");
        }
        String migrated = source.m_128461_("migratedFor");
        // Payloads with no version, or one already labelled 2.1.3, may be marked; a payload
        // labelled 2.2.0 is rejected.
        if (!migrated.isBlank() && !migrated.equals("2.1.3")) {
            throw new IllegalArgumentException("Quest data is already migrated for " + migrated);
        }
        // Marking twice, or marking data that already has a receipt, is refused. Otherwise the
        // stored payloadSha256 would cover earlier metadata.
        if (source.m_128441_(PROVENANCE) || source.m_128441_(RECEIPT)) {
            throw new IllegalArgumentException("Quest payload already carries provenance/migration metadata");
        }
        CompoundTag result = source.m_6426_();
        CompoundTag marker = new CompoundTag();
        marker.m_128405_("schema", 1);
        marker.m_128359_("sourceVersion", "2.1.3");
        marker.m_128359_("sourceJarSha256", sourceArtifactSha256);
        marker.m_128359_("offlineSnapshotId", snapshotId);
        // The digest covers the source before the marker is attached. prepare rebuilds that same
        // view by removing PROVENANCE from a copy before it hashes.
        marker.m_128359_("payloadSha256", digest(source));
        marker.m_128359_("catalogSha256", "d17f3d657d158c25c81e5fd6fa7a5f2331d76b124a92045dc06d7ed0dcc76143");
        marker.m_128379_("catalogScopeVerified", true);
        ListTag defaults = new ListTag();
        // The ids are sorted through a TreeSet so the stored list is deterministic. An id unknown
        // to LegacyQuestCatalog aborts the whole call rather than being dropped.
        for (String id : new TreeSet<>(provenDefaultIds)) {
            if (LegacyQuestCatalog.forOldId(id) == null) {
                throw new IllegalArgumentException("Unknown default quest: " + id);
            }
            defaults.add(StringTag.m_129297_(id));
        }
        marker.m_128365_("defaultQuestIds", defaults);
        result.m_128365_(PROVENANCE, marker);
        return result;
    }

    /**
     * Checks run in a fixed order, and each early return yields a copy of the input. The order is:
     * multiple progress cores, shape, native-history admission, then an existing receipt, version
     * labels, empty progress, provenance, and finally the id transform.
     */
    public static Result prepare(CompoundTag source) {
        // Only payloads with quest progress in at most one core can be migrated.
        if (cores(source).stream().filter(core -> !core.m_128437_("quests", 10).isEmpty()).count() > 1) {
            return new Result(source.m_6426_(), false, "UNSUPPORTED_MULTIPLE_DIFFICULTY_STATES");
        }
        if (!readablePayloadShape(source)) {
            return new Result(source.m_6426_(), false, "UNSUPPORTED_PAYLOAD_SHAPE");
        }
        // An unversioned payload whose rows all match registered quests comes back labelled 2.2.0,
        // so it reaches the ALREADY_NATIVE_22 branch below.
        source = admitVerifiedCurrentHistory(source);
        if (source.m_128441_(RECEIPT)) {
            CompoundTag receipt = source.m_128469_(RECEIPT);
            // The receipt is state, not display text: an exact typed schema and applied status
            // are required before it can allow the migration again.
            if (!source.m_128425_(RECEIPT, 10) || !receipt.m_128425_("schema", 3)
                    || receipt.m_128451_("schema") != 1) {
                return new Result(source.m_6426_(), false, "UNSUPPORTED_RECEIPT_SCHEMA");
            }
            if (!"2.2.0".equals(receipt.m_128461_("targetVersion"))) {
                return new Result(source.m_6426_(), false, "UNSUPPORTED_RECEIPT_TARGET");
            }
            String status = receipt.m_128461_("status");
            if (!"APPLIED".equals(status)) {
                // A refusal receipt replays its own stored status, for example
                // UNSUPPORTED_UNPROVEN_SOURCE, still with migration disallowed.
                return new Result(source.m_6426_(), false, status);
            }
            CompoundTag original = receipt.m_128469_("sourcePayload");
            CompoundTag marker = receipt.m_128469_("provenance");
            CompoundTag mapping = new CompoundTag();
            // The expected mapping is rebuilt from IDS so that a receipt written with a different
            // id table fails the equality check below.
            IDS.forEach(mapping::m_128359_);
            // A typed digest alone cannot prove history: the embedded source is retained,
            // recomputed, and all proof facts and the exact mapping are validated before admission.
            if (!receipt.m_128425_("sourcePayload", 10) || !digest(original).equals(receipt.m_128461_("sourcePayloadSha256"))
                    || marker.m_128451_("schema") != 1 || !"2.1.3".equals(marker.m_128461_("sourceVersion"))
                    || !SOURCE_SHA256.equals(marker.m_128461_("sourceJarSha256"))
                    || marker.m_128461_("offlineSnapshotId").isBlank()
                    || !digest(original).equals(marker.m_128461_("payloadSha256"))
                    || !mapping.equals(receipt.m_128469_("idMapping"))) {
                return new Result(source.m_6426_(), false, "UNSUPPORTED_RECEIPT_PROVENANCE");
            }
            // Policy v2 fields are all-or-none: a receipt with either part must carry the complete,
            // matching catalog and contract proof.
            if (receipt.m_128441_("policyVersion") || marker.m_128441_("catalogSha256")) {
                if (receipt.m_128451_("policyVersion") != 2 || !marker.m_128471_("catalogScopeVerified")
                        || !"d17f3d657d158c25c81e5fd6fa7a5f2331d76b124a92045dc06d7ed0dcc76143".equals(marker.m_128461_("catalogSha256"))
                        || !LegacyQuestContracts.contractMappings(original, defaultIds(marker)).equals(receipt.m_128469_("contracts"))
                        || !contractDefinitions(receipt.m_128469_("contracts")).equals(receipt.m_128469_("contractDefinitions"))) {
                    return new Result(source.m_6426_(), false, "UNSUPPORTED_RECEIPT_POLICY");
                }
            }
            // An applied receipt makes retry idempotent; the id transform is not repeated.
            String version = source.m_128461_("migratedFor");
            if (!version.isBlank() && !"2.1.3".equals(version) && !"2.2.0".equals(version)) {
                return new Result(source.m_6426_(), false, "UNSUPPORTED_ALREADY_MIGRATED");
            }
            return new Result(source.m_6426_(), true, status);
        }
        if ("2.2.0".equals(source.m_128461_("migratedFor"))) {
            return new Result(source.m_6426_(), true, "ALREADY_NATIVE_22");
        }
        if (!source.m_128461_("migratedFor").isBlank() && !"2.1.3".equals(source.m_128461_("migratedFor"))) {
            return new Result(source.m_6426_(), false, "UNSUPPORTED_ALREADY_MIGRATED");
        }
        // With no quest rows in any core there is nothing to remap, so migration is allowed
        // without a receipt.
        if (!hasProgress(source)) {
            return new Result(source.m_6426_(), true, "EMPTY");
        }
        // The copy without PROVENANCE has the same content as the payload markLegacySource hashed.
        // It is also the copy stored in the receipt and passed to the contract mapping.
        CompoundTag original = source.m_6426_();
        original.m_128473_(PROVENANCE);
        CompoundTag marker = source.m_128469_(PROVENANCE);
        // Every marker fact must match before the destructive id transform runs on 2.1.3 data.
        if (marker.m_128451_("schema") != 1 || !"2.1.3".equals(marker.m_128461_("sourceVersion"))
                || !SOURCE_SHA256.equals(marker.m_128461_("sourceJarSha256"))
                || marker.m_128461_("offlineSnapshotId").isBlank()
                || !digest(original).equals(marker.m_128461_("payloadSha256"))) {
            // From here on, refusals go through unsupported, so the returned data embeds a receipt
            // with the reason.
            return unsupported(source, "UNSUPPORTED_UNPROVEN_SOURCE");
        }
        String migrated = source.m_128461_("migratedFor");
        // Provenance cannot authorize data already migrated for another version.
        if (!migrated.isBlank() && !migrated.equals("2.1.3")) {
            return unsupported(source, "UNSUPPORTED_ALREADY_MIGRATED");
        }
        // A marker that carries a catalog digest must also claim a verified catalog scope. The
        // three-argument markLegacySource sets this claim to false.
        if (marker.m_128441_("catalogSha256") && !marker.m_128471_("catalogScopeVerified")) {
            return unsupported(source, "UNSUPPORTED_DEFINITION_PROVENANCE");
        }
        if (marker.m_128441_("catalogSha256") && !"d17f3d657d158c25c81e5fd6fa7a5f2331d76b124a92045dc06d7ed0dcc76143".equals(marker.m_128461_("catalogSha256"))) {
            return unsupported(source, "UNSUPPORTED_CATALOG_PROVENANCE");
        }
        CompoundTag result = source.m_6426_();
        // Only markers carrying the current catalog digest get contract mappings and default quests.
        boolean currentPolicy = "d17f3d657d158c25c81e5fd6fa7a5f2331d76b124a92045dc06d7ed0dcc76143".equals(marker.m_128461_("catalogSha256"));
        // Under an older marker with no catalog digest, no defaults are trusted, so only plain IDS
        // remapping happens.
        Set<String> defaults = currentPolicy ? defaultIds(marker) : Set.of();
        CompoundTag contracts = LegacyQuestContracts.contractMappings(original, defaults);
        Map<String, String> aliases = new HashMap<>();
        // contracts maps each alias to an old id, and this loop inverts it into old id to alias.
        // For an aliased row, mappedId then returns the alias instead of the IDS target.
        for (String alias : contracts.m_128431_()) {
            aliases.put(contracts.m_128461_(alias), alias);
        }
        try {
            // Every core is remapped in the result copy, not only the active difficulty; original
            // stays untouched for the receipt.
            for (CompoundTag core : cores(result)) {
                remapCore(core, aliases, defaults);
            }
        } catch (IllegalArgumentException collision) {
            return unsupported(source, "UNSUPPORTED_ID_COLLISION");
        }
        CompoundTag receipt = receipt(original, "APPLIED");
        receipt.m_128365_("provenance", marker.m_6426_());
        CompoundTag mapping = new CompoundTag();
        IDS.forEach(mapping::m_128359_);
        receipt.m_128365_("idMapping", mapping);
        if (currentPolicy) {
            // Contract v2 is emitted only for evidence from the current catalog.
            receipt.m_128405_("policyVersion", 2);
            receipt.m_128365_("contracts", contracts);
            receipt.m_128365_("contractDefinitions", contractDefinitions(contracts));
            CompoundTag mirrors = new CompoundTag();
            // The mirror list is computed from original rows: each default quest completed with
            // SUCCESS records its canonical id against its alias.
            for (CompoundTag core : cores(original)) {
                for (Tag value : core.m_128437_("quests", 10)) {
                    CompoundTag progress = (CompoundTag) value;
                    String alias = LegacyQuestContracts.alias(progress.m_128461_("questId"));
                    if (defaults.contains(progress.m_128461_("questId")) && "SUCCESS".equals(progress.m_128461_("status"))) {
                        mirrors.m_128359_(LegacyQuestContracts.canonical(alias), alias);
                    }
                }
            }
            receipt.m_128365_("canonicalMirrors", mirrors);
            // Migrated completions do not grant rewards retroactively.
            receipt.m_128359_("rewardPolicy", "semantic-row-claims-no-retroactive-rewards");
        }
        // The receipt now carries the marker, so the outer PROVENANCE is dropped and a later call
        // takes the receipt branch instead.
        result.m_128365_(RECEIPT, receipt);
        result.m_128473_(PROVENANCE);
        return new Result(result, true, "APPLIED");
    }

    /**
     * This returns the input unchanged unless it can prove the progress is already native. In that
     * case it returns a copy labelled 2.2.0, with the proven payload kept under
     * NoeaDmzNativeHistoryRecovery.
     */
    private static CompoundTag admitVerifiedCurrentHistory(CompoundTag source) {
        // Unversioned progress counts as native 2.2.0 only when every row resolves to a registered
        // quest whose objective signature matches the stored one.
        if (!source.m_128461_("migratedFor").isBlank() || source.m_128441_(PROVENANCE)
                || !hasProgress(source)) {
            return source;
        }
        CompoundTag original = source;
        // An earlier UNSUPPORTED_UNPROVEN_SOURCE receipt is accepted only if its stored source
        // equals the outer payload exactly.
        if (source.m_128441_(RECEIPT)) {
            CompoundTag held = source.m_128469_(RECEIPT);
            if (held.m_128451_("schema") != 1 || !"2.2.0".equals(held.m_128461_("targetVersion"))
                    || !"UNSUPPORTED_UNPROVEN_SOURCE".equals(held.m_128461_("status"))
                    || !held.m_128425_("sourcePayload", 10)) {
                return source;
            }
            original = held.m_128469_("sourcePayload");
            CompoundTag outer = source.m_6426_();
            outer.m_128473_(RECEIPT);
            if (!outer.equals(original) || !digest(original).equals(held.m_128461_("sourcePayloadSha256"))) {
                return source;
            }
        }
        // A single row with an unknown quest id, or with an objectiveSignature that is missing,
        // non-string, blank or different, leaves the whole payload unadmitted.
        for (CompoundTag core : cores(original)) {
            for (Tag tag : core.m_128437_("quests", 10)) {
                CompoundTag row = (CompoundTag) tag;
                Quest current = QuestRegistry.getQuest(row.m_128461_("questId"));
                if (current == null || !row.m_128425_("objectiveSignature", 8)
                        || row.m_128461_("objectiveSignature").isBlank()
                        || !row.m_128461_("objectiveSignature").equals(QuestService.objectiveSignature(current))) {
                    return source;
                }
            }
        }
        CompoundTag result = source.m_6426_();
        // Keep the verified source as an audit record and mark the payload as native 2.2.0.
        CompoundTag audit = new CompoundTag();
        audit.m_128405_("schema", 1);
        audit.m_128359_("status", "VERIFIED_CURRENT_OBJECTIVE_SIGNATURES");
        // The audit hashes source with any earlier refusal receipt still inside it, while the
        // result drops that receipt.
        audit.m_128359_("sourcePayloadSha256", digest(source));
        audit.m_128365_("sourcePayload", source.m_6426_());
        result.m_128473_(RECEIPT);
        result.m_128365_("NoeaDmzNativeHistoryRecovery", audit);
        result.m_128359_("migratedFor", "2.2.0");
        return result;
    }

    /**
     * This always disallows migration and attaches a receipt to a copy. Any receipt already
     * present is replaced, and its contents end up inside the new receipt's sourcePayload.
     */
    private static Result unsupported(CompoundTag source, String status) {
        CompoundTag result = source.m_6426_();
        result.m_128365_(RECEIPT, receipt(source, status));
        return new Result(result, false, status);
    }

    /**
     * The receipt hashes and embeds the whole input it is given. prepare passes original, which
     * has no PROVENANCE, for APPLIED receipts, and the full source for refusals.
     */
    private static CompoundTag receipt(CompoundTag source, String status) {
        CompoundTag receipt = new CompoundTag();
        receipt.m_128405_("schema", 1);
        receipt.m_128359_("status", status);
        receipt.m_128359_("targetVersion", "2.2.0");
        receipt.m_128359_("sourcePayloadSha256", digest(source));
        // The receipt keeps a complete copy of the source payload.
        receipt.m_128365_("sourcePayload", source.m_6426_());
        return receipt;
    }

    private static boolean hasProgress(CompoundTag source) {
        for (CompoundTag core : cores(source)) {
            if (!core.m_128437_("quests", 10).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * This collects questState and then each compound entry of difficultyStates, so both kinds can
     * appear together. When neither exists, the root itself acts as the single core, which is how
     * flat payloads are read.
     */
    static List<CompoundTag> cores(CompoundTag source) {
        List<CompoundTag> result = new ArrayList<>();
        if (source.m_128425_("questState", 10)) {
            result.add(source.m_128469_("questState"));
        }
        if (source.m_128425_("difficultyStates", 10)) {
            CompoundTag states = source.m_128469_("difficultyStates");
            for (String key : states.m_128431_()) {
                if (states.m_128425_(key, 10)) {
                    result.add(states.m_128469_(key));
                }
            }
        }
        return result.isEmpty() ? List.of(source) : result;
    }

    /**
     * Checks that the root, the difficulty cores and every quest row have the
     * types and values this migration can read.
     */
    public static boolean readablePayloadShape(CompoundTag source) {
        // Nested cores need a string difficulty that is one of EASY, NORMAL or HARD. A flat
        // payload skips this requirement.
        if ((source.m_128441_("questState") || source.m_128441_("difficultyStates"))
            && !(source.m_128425_("difficulty", 8)
                && Set.of("EASY", "NORMAL", "HARD").contains(source.m_128461_("difficulty")))) {
            return false;
        }
        if (source.m_128441_("questState") && !source.m_128425_("questState", 10)) {
            return false;
        }
        if (source.m_128441_("difficultyStates")) {
            if (!source.m_128425_("difficultyStates", 10)) {
                return false;
            }
            for (String key : source.m_128469_("difficultyStates").m_128431_()) {
                if (!source.m_128469_("difficultyStates").m_128425_(key, 10)) {
                    return false;
                }
                // With questState present, every difficultyStates entry must be empty. Otherwise
                // only the entry named by difficulty may hold data. For example, difficulty HARD
                // with EASY:{} and HARD:{quests:[...]} passes, while a non-empty EASY fails.
                if ((source.m_128441_("questState") || !key.equals(source.m_128461_("difficulty")))
                    && !source.m_128469_("difficultyStates").m_128469_(key).m_128456_()) {
                    return false;
                }
            }
        }
        // A payload with nested cores must not also carry non-empty root quests.
        if ((source.m_128441_("questState") || source.m_128441_("difficultyStates"))
                && source.m_128441_("quests")
                && !(source.m_128423_("quests") instanceof ListTag direct && direct.isEmpty())) {
            return false;
        }
        for (CompoundTag core : cores(source)) {
            if (!core.m_128441_("quests")) {
                continue;
            }
            // A quests list that is non-empty must hold compound elements (type 10); an empty list
            // of any element type is accepted.
            if (!(core.m_128423_("quests") instanceof ListTag quests)
                || !quests.isEmpty() && quests.m_7264_() != 10) {
                return false;
            }

            Set<String> knownIds = new HashSet<>();
            for (Tag qt : quests) {
                CompoundTag q = (CompoundTag) qt;
                // Every row needs a non-blank string id and a string status.
                if (!q.m_128425_("questId", 8)
                    || !q.m_128425_("status", 8) || q.m_128461_("questId").isBlank()) {
                    return false;
                }
            // Ids must be unique within one core; the same id may still appear in different cores.
            if (!knownIds.add(q.m_128461_("questId")) || !Set.of("NOT_STARTED", "ACCEPTED", "FAILED", "SUCCESS").contains(q.m_128461_("status"))) {
                    return false;
                }
                for (String k : List.of("objectives", "objectiveRequirements", "rewards")) {
                    if (!q.m_128441_(k)) {
                        continue;
                    }
                    if (!q.m_128425_(k, 10)) {
                        return false;
                    }
                    CompoundTag m = q.m_128469_(k);
                    for (String index : m.m_128431_()) {
                        try {
                            // Keys must be canonical nonnegative decimal indices.
                            if (Integer.parseInt(index) < 0
                                    || !Integer.toString(Integer.parseInt(index)).equals(index)) {
                                return false;
                            }
                        } catch (NumberFormatException invalid) {
                            return false;
                        }
                        // Reward entries must be byte tags holding 0 or 1. Objective and
                        // requirement entries must be int tags.
                        if (k.equals("rewards")) {
                            if (!m.m_128425_(index, 1)
                                    || (m.m_128445_(index) != 0 && m.m_128445_(index) != 1)) {
                                return false;
                            }
                        } else if (!m.m_128425_(index, 3)) {
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only string entries of defaultQuestIds are read, and a missing list yields an empty set.
     */
    private static Set<String> defaultIds(CompoundTag marker) {
        Set<String> ids = new HashSet<>();
        for (Tag tag : marker.m_128437_("defaultQuestIds", 8)) {
            ids.add(tag.m_7916_());
        }
        return ids;
    }

    /**
     * For each alias, this records the catalog's old definition text for the old id the alias
     * points to. Aliases unknown to the catalog are omitted, so the result can have fewer keys
     * than contracts.
     */
    private static CompoundTag contractDefinitions(CompoundTag contracts) {
        CompoundTag definitions = new CompoundTag();
        for (String alias : contracts.m_128431_()) {
            LegacyQuestCatalog.Entry entry = LegacyQuestCatalog.forOldId(contracts.m_128461_(alias));
            if (entry != null) {
                definitions.m_128359_(alias, entry.oldDefinition().toString());
            }
        }
        return definitions;
    }

    /**
     * An alias wins over IDS, and an unmapped id stays as it is. For example, with no alias,
     * "saiyan_saga:3" becomes "saiyan_saga:8" and "saiyan_saga:15" stays "saiyan_saga:15".
     */
    private static String mappedId(String key, Map<String, String> aliases) {
        return aliases.getOrDefault(key, IDS.getOrDefault(key, key));
    }

    /**
     * Every row's new id must be unique in the core, or this throws. For example, rows
     * "saiyan_saga:7" and "saiyan_saga:15" both map to "saiyan_saga:15" and collide, while
     * "saiyan_saga:2" and "saiyan_saga:3" map to :3 and :8 and do not.
     */
    private static void remapCore(CompoundTag core, Map<String, String> aliases, Set<String> defaults) {
        Set<String> occupied = new HashSet<>();
        List<CompoundTag> completedMirrors = new ArrayList<>();

        for (Tag entry : core.m_128437_("quests", 10)) {
            CompoundTag progress = (CompoundTag) entry;
            String old = progress.m_128461_("questId");
            String mapped = mappedId(old, aliases);
            if (!occupied.add(mapped)) {
                throw new IllegalArgumentException("Duplicate mapped quest " + mapped);
            }
            // Default quests that have no alias have their reward bookkeeping rewritten by
            // LegacyQuestRewardClaims against their catalog entry.
            if (defaults.contains(old) && !aliases.containsKey(old)) {
                LegacyQuestRewardClaims.migrate(progress, LegacyQuestCatalog.forOldId(old));
            }

            // A completed aliased quest also gets a mirror row under its canonical id;
            // a row already holding that id is a collision.
            if (aliases.containsKey(old) && "SUCCESS".equals(progress.m_128461_("status"))) {
                CompoundTag mirror = progress.m_6426_();
                String canonical = IDS.getOrDefault(old, old);
                // The canonical id claims a slot in the same occupied set, so a row that already
                // holds or maps to it makes the core a collision.
                if (!occupied.add(canonical)) {
                    throw new IllegalArgumentException("Duplicate canonical legacy completion " + canonical);
                }
                mirror.m_128359_("questId", canonical);
                // The mirror marks every current reward as already received.
                CompoundTag accounted = new CompoundTag();
                // The reward count comes from the current definition. For example, three rewards
                // yield entries "0", "1" and "2", all set to true.
                int count = LegacyQuestCatalog.forOldId(old).currentDefinition()
                    .getAsJsonArray("rewards").size();
                for (int index = 0; index < count; index++) {
                    accounted.m_128379_(Integer.toString(index), true);
                }
                mirror.m_128365_("rewards", accounted);
                completedMirrors.add(mirror);
            }
            progress.m_128359_("questId", mapped);
        }
        // Mirrors are appended only after the loop, so the loop never remaps a mirror row.
        completedMirrors.forEach(core.m_128437_("quests", 10)::add);
        if (core.m_128425_("trackedQuestId", 8)) {
            String key = core.m_128461_("trackedQuestId");
            core.m_128359_("trackedQuestId", mappedId(key, aliases));
        }
        if (core.m_128425_("startRequirementTimings", 10)) {
            CompoundTag timings = core.m_128469_("startRequirementTimings");
            CompoundTag mapped = new CompoundTag();
            // Timing keys go through the same mapping. If two old keys land on one new id, this
            // throws instead of letting one timing overwrite the other.
            for (String key : timings.m_128431_()) {
                String replacement = mappedId(key, aliases);
                if (mapped.m_128441_(replacement)) {
                    throw new IllegalArgumentException("Duplicate timing " + replacement);
                }
                mapped.m_128365_(replacement, Objects.requireNonNull(timings.m_128423_(key)).m_6426_());
            }
            core.m_128365_("startRequirementTimings", mapped);
        }
    }

    /**
     * The native save's values always win: a key is copied back only if nativeSaved lacks it.
     * Root, active core and individual quest rows are each handled with their own set of known
     * keys.
     */
    public static CompoundTag preserveExtras(CompoundTag loaded, CompoundTag nativeSaved) {
        CompoundTag result = nativeSaved.m_6426_();
        copyUnknown(loaded, result, ROOT);
        CompoundTag oldCore = activeCore(loaded);
        CompoundTag newCore = result.m_128469_("questState");
        // For a flat payload the active core is the root itself. Filtering it with ROOT keeps
        // root-level native keys such as difficulty from being copied into questState.
        copyUnknown(oldCore, newCore, oldCore == loaded ? ROOT : CORE);

        Map<String, CompoundTag> oldQuests = new HashMap<>();
        for (Tag entry : oldCore.m_128437_("quests", 10)) {
            CompoundTag quest = (CompoundTag) entry;
            oldQuests.put(quest.m_128461_("questId"), quest);
        }
        // Quest rows are matched by questId. A row in the new save with no old counterpart gains
        // nothing, and old rows missing from the new save are not restored.
        for (Tag entry : newCore.m_128437_("quests", 10)) {
            CompoundTag quest = (CompoundTag) entry;
            CompoundTag old = oldQuests.get(quest.m_128461_("questId"));
            if (old != null) {
                copyUnknown(old, quest, PROGRESS);
            }
        }
        // Writing newCore back keeps the copied keys even when the native save had no questState
        // compound to hold them.
        result.m_128365_("questState", newCore);
        return result;
    }

    /**
     * This picks the core that matches the stored difficulty, preferring questState, and falls
     * back to the root for flat payloads.
     */
    private static CompoundTag activeCore(CompoundTag source) {
        if (source.m_128425_("questState", 10)) {
            return source.m_128469_("questState");
        }
        if (source.m_128425_("difficultyStates", 10)) {
            return source.m_128469_("difficultyStates").m_128469_(source.m_128461_("difficulty"));
        }
        return source;
    }

    private static void copyUnknown(CompoundTag from, CompoundTag into, Set<String> known) {
        for (String key : from.m_128431_()) {
            if (!known.contains(key) && !into.m_128441_(key)) {
                into.m_128365_(key, Objects.requireNonNull(from.m_128423_(key)).m_6426_());
            }
        }
    }

    /**
     * The result is 64 lowercase hex characters. Because canonical sorts compound keys, two trees
     * with the same content hash the same regardless of insertion order.
     */
    public static String digest(CompoundTag tag) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(canonical(tag).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static String canonical(Tag tag) {
        if (tag instanceof CompoundTag compound) {
            StringBuilder text = new StringBuilder("{");
            // Each key is escaped by StringTag and followed by ':', its value's canonical text and
            // ';'. Keys are emitted in sorted order, while list elements below keep their stored
            // order.
            for (String key : new TreeSet<>(compound.m_128431_())) {
                text.append(StringTag.m_129303_(key)).append(':')
                        .append(canonical(Objects.requireNonNull(compound.m_128423_(key)))).append(';');
            }
            return text.append('}').toString();
        }
        if (tag instanceof ListTag list) {
            StringBuilder text = new StringBuilder("[");
            for (Tag entry : list) {
                text.append(canonical(entry)).append(';');
            }
            return text.append(']').toString();
        }
        // Leaf tags use their own text form, which keeps the tag type visible in the text being
        // hashed.
        return tag.toString();
    }

    private LegacyQuestIdMigration() {
    }
}
