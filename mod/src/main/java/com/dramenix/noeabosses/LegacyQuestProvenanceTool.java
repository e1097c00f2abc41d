/*
 * Command-line tool that reads an SNBT payload, hashes a given jar with SHA-256, passes both with
 * a snapshot ID to LegacyQuestIdMigration.markLegacySource, and writes the marked payload to a new
 * file.
 */
package com.dramenix.noeabosses;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.HexFormat;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/** Marks an offline SNBT payload with the source jar digest and a snapshot ID. */
public final class LegacyQuestProvenanceTool {
    /**
     * Takes exactly four arguments: input SNBT, output SNBT, source jar and snapshot ID.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 4)
            throw new IllegalArgumentException("input.snbt output.snbt source-2.1.3.jar offline-snapshot-id");
        Path input = Path.of(args[0]).toAbsolutePath().normalize();
        Path output = Path.of(args[1]).toAbsolutePath().normalize();
        // The input is never overwritten: the output must be a different path that does not exist
        // yet, and CREATE_NEW below also fails if the file appears in the meantime.
        if (input.equals(output) || Files.exists(output))
            throw new IllegalArgumentException("Output must be a new distinct file");
        MessageDigest hash = MessageDigest.getInstance("SHA-256");
        try (InputStream stream = Files.newInputStream(Path.of(args[2]))) {
            // Reads in 64 KiB blocks, so a large jar need not fit in memory.
            byte[] buffer = new byte[65536]; int count;
            while ((count = stream.read(buffer)) != -1) hash.update(buffer, 0, count);
        }
        CompoundTag source = TagParser.m_129359_(Files.readString(input, StandardCharsets.UTF_8));
        // The digest is passed as lowercase hex, the same format LegacyQuestCatalog.sha256
        // produces.
        CompoundTag marked = LegacyQuestIdMigration.markLegacySource(source,
            HexFormat.of().formatHex(hash.digest()), args[3]);
        Files.writeString(output, marked.toString() + System.lineSeparator(),
            StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        System.out.println("Prepared offline provenance payload: " + output);
    }

    private LegacyQuestProvenanceTool() {}
}
