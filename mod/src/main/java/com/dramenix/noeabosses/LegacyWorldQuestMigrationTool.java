/*
 * Builds a migrated copy of a stopped world. It inventories every source file with its size and
 * SHA-256, copies the files into a fresh destination, and then rewrites quest data in the copy's
 * player and level NBT files, leaving the source untouched. Progress is recorded in a JSON receipt
 * in the destination, whose status moves from COPYING to COPIED to APPLIED, so a rerun with the
 * same source, snapshot and pinned hashes resumes where it stopped. NBT rewrites are staged in
 * memory and handed to LegacyMigrationJournal.apply, after which LegacyQuestCatalogMigration
 * migrates the copied dragonminez folder; requireCompleteClone lets a caller refuse a world whose
 * receipt is not APPLIED.
 */
package com.dramenix.noeabosses;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

public final class LegacyWorldQuestMigrationTool {
    /**
     * Name of the receipt file in the destination root; if a source already contains this file,
     * inventory rejects that source as an earlier clone.
     */
    public static final String CLONE_MARKER = "noea-quest-clone.json";
    /**
     * Relative journal directory under the destination; once its journal.json exists, later runs
     * skip the NBT pass.
     */
    private static final String NBT_JOURNAL = "noea-migration/player-quests-213-to22-v2";
    private static final Gson JSON = new GsonBuilder().setPrettyPrinting().create();
    private LegacyWorldQuestMigrationTool() {}

    /**
     * Expects the source world, destination world, source JAR and snapshot id, in that order; the
     * JAR is hashed here, so migrateClone only ever sees its SHA-256 hex, which must equal the
     * pinned value.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 4) throw new IllegalArgumentException("source-world new-world source-dragonminez-2.1.3.jar snapshot-id");
        String jarHash = hashFile(Path.of(args[2]));
        migrateClone(Path.of(args[0]), Path.of(args[1]), jarHash, args[3]);
        System.out.println("Quest migration clone complete: " + Path.of(args[1]).toAbsolutePath());
    }

    /** Copies a stopped world snapshot and converts quest data only in the copy. */
    public static void migrateClone(Path source, Path target, String pinnedSourceHash, String snapshotId) throws IOException {
        // Supplies a checkpoint that does nothing, for callers that do not need to observe journal
        // progress.
        migrateClone(source, target, pinnedSourceHash, snapshotId, checkpoint -> { });
    }

    static void migrateClone(Path source, Path target, String pinnedSourceHash, String snapshotId,
                             LegacyMigrationJournal.Checkpoint checkpoint) throws IOException {
        // Normalizing first makes the nesting test below, and the source string stored in the
        // receipt, independent of relative segments such as ./ or ../.
        source = source.toAbsolutePath().normalize();
        target = target.toAbsolutePath().normalize();
        // The JAR hash must equal one pinned constant and the snapshot id must be non-blank;
        // otherwise the method throws before touching either directory.
        if (!"5adfa8f48c07584e00e492d9688229dfcf884754d214059e024fb00492e00d79".equals(pinnedSourceHash)
                || snapshotId == null || snapshotId.isBlank())
            throw new IOException("Pinned 2.1.3 JAR hash and a named stopped snapshot are required");
        // Rejects a destination inside the source, which the inventory walk would otherwise
        // include, and the reverse; level.dat must exist directly in the source.
        if (source.startsWith(target) || target.startsWith(source) || !Files.isRegularFile(source.resolve("level.dat")))
            throw new IOException("Use distinct non-nested source and destination world directories");
        if (Files.isSymbolicLink(source) || Files.isSymbolicLink(target)) throw new IOException("Symbolic-link world paths are unsupported");
        // Without a session.lock the migration proceeds with no lock; with one, the shared lock is
        // held through the whole copy and rewrite and released by try-with-resources.
        Path lockPath = source.resolve("session.lock");
        if (Files.exists(lockPath)) {
            // A shared lock fails while the game still holds the session lock.
            try (var channel = FileChannel.open(lockPath, StandardOpenOption.READ);
                 var lock = channel.tryLock(0L, Long.MAX_VALUE, true)) {
                if (lock == null) throw new IOException("Source world is running; stop it before migration");
                migrateLocked(source, target, snapshotId, checkpoint);
            } catch (OverlappingFileLockException busy) {
                throw new IOException("Source world is running", busy);
            }
        } else migrateLocked(source, target, snapshotId, checkpoint);
    }

    private static void migrateLocked(Path source, Path target, String snapshot,
                                      LegacyMigrationJournal.Checkpoint checkpoint) throws IOException {
        // The inventory is a sorted array of path, size and hash rows; its digest ties the receipt
        // to this exact snapshot content.
        JsonArray inventory = inventory(source);
        String sourceDigest = LegacyQuestCatalog.sha256(inventory.toString().getBytes(StandardCharsets.UTF_8));
        Path markerPath = target.resolve(CLONE_MARKER);
        JsonObject marker;
        // An existing destination is accepted only as a resume: every recorded fact must match
        // this run, and any mismatch stops the run without modifying the clone.
        if (Files.exists(target)) {
            if (!Files.isRegularFile(markerPath)) throw new IOException("Destination already exists without a matching migration receipt");
            marker = LegacyMigrationJournal.read(markerPath);
            try {
                if (marker.get("schema").getAsInt() != 1
                        || !source.toString().equals(marker.get("source").getAsString())
                        || !snapshot.equals(marker.get("snapshotId").getAsString())
                        || !sourceDigest.equals(marker.get("sourceInventorySha256").getAsString())
                        || !"5adfa8f48c07584e00e492d9688229dfcf884754d214059e024fb00492e00d79"
                                .equals(marker.get("sourceJarSha256").getAsString())
                        || !"b69d922fb6b47be29381db1d5383f0227a0f41a3320fdd4d9bb32a721f414e7d"
                                .equals(marker.get("targetJarSha256").getAsString())
                        || !inventory.equals(marker.get("sourceFiles"))
                        || !"d17f3d657d158c25c81e5fd6fa7a5f2331d76b124a92045dc06d7ed0dcc76143"
                                .equals(marker.get("catalogSha256").getAsString()))
                    throw new IOException("Source or migration provenance changed; preserve the unfinished clone");
                // An APPLIED clone is already finished, so a repeated run returns without doing
                // any work.
                if ("APPLIED".equals(marker.get("status").getAsString())) return;
                if (!Set.of("COPYING", "COPIED").contains(marker.get("status").getAsString()))
                    throw new IOException("Unsupported clone state");
            } catch (RuntimeException malformed) {
                throw new IOException("Malformed clone receipt", malformed);
            }
        } else {
            // The new receipt is written with status COPYING before any file is copied, so an
            // interrupted copy is later recognized as resumable rather than as an unrelated
            // directory.
            Files.createDirectories(target);
            marker = new JsonObject();
            marker.addProperty("schema", 1);
            marker.addProperty("source", source.toString());
            marker.addProperty("snapshotId", snapshot);
            marker.addProperty("sourceJarSha256", "5adfa8f48c07584e00e492d9688229dfcf884754d214059e024fb00492e00d79");
            marker.addProperty("targetJarSha256", "b69d922fb6b47be29381db1d5383f0227a0f41a3320fdd4d9bb32a721f414e7d");
            marker.addProperty("catalogSha256", "d17f3d657d158c25c81e5fd6fa7a5f2331d76b124a92045dc06d7ed0dcc76143");
            marker.addProperty("sourceInventorySha256", sourceDigest);
            marker.add("sourceFiles", inventory);
            marker.addProperty("status", "COPYING");
            writeMarker(markerPath, marker);
        }
        if ("COPYING".equals(marker.get("status").getAsString())) {
            // Files already present in the destination are not copied again but are still hashed,
            // so a partial file left by an interrupted run fails the check instead of being
            // accepted.
            for (var value : inventory) {
                var row = value.getAsJsonObject();
                String relative = row.get("path").getAsString();
                Path from = LegacyMigrationJournal.resolve(source, relative);
                Path to = LegacyMigrationJournal.resolve(target, relative);
                if (!Files.exists(to)) {
                    Files.createDirectories(to.getParent());
                    Files.copy(from, to, StandardCopyOption.COPY_ATTRIBUTES);
                }
                if (!row.get("sha256").getAsString().equals(hashFile(to))) throw new IOException("Copy changed or incomplete: " + to);
            }
            // The source is inventoried again after copying; any change during the copy aborts the
            // run before COPIED is recorded.
            if (!inventory.equals(inventory(source))) throw new IOException("Source changed during snapshot copy");
            marker.addProperty("status", "COPIED");
            writeMarker(markerPath, marker);
        }
        // Read from the source dragonminez folder because the copy's catalog is rewritten later in
        // this method.
        Set<String> defaults = provenDefaultIds(source.resolve("dragonminez"));
        List<LegacyMigrationJournal.Change> changes = new ArrayList<>();
        // Single-element array, so migratePlayer can increment a counter the caller also reads.
        int[] payloads = {0};
        Path nbtJournal = target.resolve(NBT_JOURNAL + "/journal.json");
        // Only player files and level.dat files are read, and in level.dat the compound under Data
        // then Player is migrated; when the journal already exists, the loop is skipped and
        // changes stays empty for the apply call.
        if (!Files.exists(nbtJournal)) for (var value : inventory) {
            var row = value.getAsJsonObject();
            String relative = row.get("path").getAsString();
            boolean playerFile = relative.matches("playerdata/[^/]+\\.dat(_old)?");
            if (!playerFile && !relative.equals("level.dat") && !relative.equals("level.dat_old")) continue;
            Path file = LegacyMigrationJournal.resolve(target, relative);
            CompoundTag original;
            try (var input = Files.newInputStream(file)) { original = NbtIo.m_128939_(input); }
            CompoundTag changed = original.m_6426_();
            if (playerFile) migratePlayer(changed, snapshot, defaults, payloads);
            else if (changed.m_128425_("Data", 10) && changed.m_128469_("Data").m_128425_("Player", 10))
                migratePlayer(changed.m_128469_("Data").m_128469_("Player"), snapshot, defaults, payloads);
            // Only files whose tag differs from the one originally read are staged, as bytes from
            // m_128947_ keyed by relative path.
            if (!original.equals(changed)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                NbtIo.m_128947_(changed, bytes);
                changes.add(new LegacyMigrationJournal.Change(relative, bytes.toByteArray()));
            }
        }
        // The journal key combines the snapshot id with the inventory digest; catalog migration
        // runs only after apply returns.
        LegacyMigrationJournal.apply(target, NBT_JOURNAL, changes, snapshot + ":" + sourceDigest, checkpoint);
        LegacyQuestCatalogMigration.migrate(target.resolve("dragonminez"), true, true, true);
        marker.addProperty("status", "APPLIED");
        marker.addProperty("defaultDefinitionsProven", defaults.size());
        // The count from the first run is kept, because a resumed run that skipped the NBT pass
        // would otherwise record zero.
        if (!marker.has("playerPayloadsPrepared")) marker.addProperty("playerPayloadsPrepared", payloads[0]);
        writeMarker(markerPath, marker);
    }

    /**
     * Returns quietly when ForgeCaps, the dragonminez capability or PlayerQuestData is absent, and
     * throws for any shape it cannot read, so unknown data stops the whole run instead of being
     * rewritten.
     */
    private static void migratePlayer(CompoundTag player, String snapshot, Set<String> defaults, int[] count) throws IOException {
        if (!player.m_128425_("ForgeCaps", 10)) return;
        CompoundTag caps = player.m_128469_("ForgeCaps");
        if (!caps.m_128425_("minecraft:dragonminez", 10)) return;
        CompoundTag stats = caps.m_128469_("minecraft:dragonminez");
        if (!stats.m_128441_("PlayerQuestData")) return;
        if (!stats.m_128425_("PlayerQuestData", 10))
            throw new IOException("Opaque non-compound PlayerQuestData is retained; resolve explicitly");
        CompoundTag payload = stats.m_128469_("PlayerQuestData");
        if (!LegacyQuestIdMigration.readablePayloadShape(payload))
            throw new IOException("Opaque PlayerQuestData containers are retained; resolve explicitly");
        // Provenance tags in the source mean the data has already been through a migration, and
        // this tool refuses to label it as 2.1.3 data.
        if (payload.m_128441_("NoeaDmzQuestMigration") || payload.m_128441_("NoeaDmzQuestProvenance"))
            throw new IOException("Source already carries quest provenance; do not relabel a previous migration as old data");
        // Payloads already marked 2.2.0 are left unchanged; any other non-blank version except
        // 2.1.3 is rejected.
        if ("2.2.0".equals(payload.m_128461_("migratedFor")) && !payload.m_128441_("NoeaDmzQuestMigration")) return;
        if (!payload.m_128461_("migratedFor").isBlank() && !"2.1.3".equals(payload.m_128461_("migratedFor")))
            throw new IOException("Unsupported source quest version: " + payload.m_128461_("migratedFor"));
        // When every core returned by cores has an empty quests list, there is nothing to migrate
        // and the player is not counted.
        if (LegacyQuestIdMigration.cores(payload).stream().allMatch(c -> c.m_128437_("quests", 10).isEmpty())) return;
        try {
            // The payload is first tagged with the pinned source hash, the snapshot id and the
            // proven default ids, then prepared; only a result that allows native migration
            // replaces PlayerQuestData and increments the counter.
            CompoundTag marked = LegacyQuestIdMigration.markLegacySource(payload,
                    "5adfa8f48c07584e00e492d9688229dfcf884754d214059e024fb00492e00d79", snapshot, defaults);
            var result = LegacyQuestIdMigration.prepare(marked);
            if (!result.allowNativeMigration()) throw new IOException("Unresolved player quest migration: " + result.status());
            stats.m_128365_("PlayerQuestData", result.data());
            count[0]++;
        } catch (IllegalArgumentException conflict) {
            throw new IOException("Player quest provenance conflict; original clone preserved", conflict);
        }
    }

    /**
     * Collects the old ids of catalog entries whose old definition file exists under root and
     * matches the pinned old definition; entries without an old id, missing files and unreadable
     * files are skipped.
     */
    static Set<String> provenDefaultIds(Path root) throws IOException {
        Set<String> ids = new HashSet<>();
        for (var entry : LegacyQuestCatalog.entries()) {
            Path file = LegacyMigrationJournal.resolve(root, entry.oldPath());
            if (entry.oldId() != null && Files.isRegularFile(file)) try {
                if (LegacyQuestCatalogMigration.matchesPinnedOld(LegacyMigrationJournal.read(file), entry.oldDefinition()))
                    ids.add(entry.oldId());
            } catch (IOException ignored) { }
        }
        return ids;
    }

    /**
     * Walks the whole tree in sorted path order, so the array and its digest are stable for
     * unchanged content; any symbolic link aborts the run, non-regular files are left out, and
     * separators become forward slashes so receipts compare equal across platforms.
     */
    private static JsonArray inventory(Path source) throws IOException {
        JsonArray files = new JsonArray();
        try (var stream = Files.walk(source)) { for (Path path : stream.sorted().toList()) {
            if (Files.isSymbolicLink(path)) throw new IOException("Symbolic link in source snapshot: " + path);
            if (!Files.isRegularFile(path)) continue;
            String relative = source.relativize(path).toString().replace('\\', '/');
            if (relative.equals(CLONE_MARKER)) throw new IOException("Source is already a migration clone; retain its receipt instead of inventing old provenance");
            var row = new JsonObject();
            row.addProperty("path", relative);
            row.addProperty("bytes", Files.size(path));
            row.addProperty("sha256", hashFile(path));
            files.add(row);
        }}
        return files;
    }

    /**
     * Streams the file in 64 KiB chunks and returns lowercase hex; SHA-256 is a required JDK
     * algorithm, so the checked exception is rethrown unchecked.
     */
    private static String hashFile(Path path) throws IOException {
        try {
            MessageDigest hash = MessageDigest.getInstance("SHA-256");
            try (var input = Files.newInputStream(path)) {
                byte[] bytes = new byte[65536];
                int read;
                while ((read = input.read(bytes)) >= 0) hash.update(bytes, 0, read);
            }
            return HexFormat.of().formatHex(hash.digest());
        } catch (NoSuchAlgorithmException impossible) { throw new IllegalStateException(impossible); }
    }

    private static void writeMarker(Path path, JsonObject marker) throws IOException {
        // Receipts are stored as pretty-printed UTF-8 JSON with a trailing newline, written
        // through LegacyMigrationJournal.atomicWrite.
        LegacyMigrationJournal.atomicWrite(path, (JSON.toJson(marker) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A world with no receipt passes; a world with a receipt needs schema 1, the pinned hashes and
     * status APPLIED, so an unfinished clone is refused before it starts.
     */
    public static void requireCompleteClone(Path world) throws IOException {
        Path marker = world.resolve(CLONE_MARKER);
        if (!Files.exists(marker)) return;
        JsonObject value = LegacyMigrationJournal.read(marker);
        try {
            if (value.get("schema").getAsInt() != 1
                    || !"d17f3d657d158c25c81e5fd6fa7a5f2331d76b124a92045dc06d7ed0dcc76143"
                            .equals(value.get("catalogSha256").getAsString())
                    || !"5adfa8f48c07584e00e492d9688229dfcf884754d214059e024fb00492e00d79"
                            .equals(value.get("sourceJarSha256").getAsString())
                    || !"b69d922fb6b47be29381db1d5383f0227a0f41a3320fdd4d9bb32a721f414e7d"
                            .equals(value.get("targetJarSha256").getAsString())
                    || !"APPLIED".equals(value.get("status").getAsString()))
                throw new IOException("Offline quest migration clone is unfinished or unsupported; preserve it and resolve its receipt before starting the world");
        } catch (RuntimeException malformed) { throw new IOException("Malformed offline quest clone receipt", malformed); }
    }
}
