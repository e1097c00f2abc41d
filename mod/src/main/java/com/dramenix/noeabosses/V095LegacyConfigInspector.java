/*
 * Reads an optional TOML file of at most 1 MiB and fingerprints its text with SHA-256. It keeps
 * only the values of allowlisted keys, qualified by their section. inspect handles absence,
 * oversize and read failures, then hands parsing to inspectText. That is a line scanner for
 * section headers, key = value lines and # comments outside double quotes, not a full TOML parser.
 * Every inspect outcome is stored in a volatile field that lastReport returns.
 */
package com.dramenix.noeabosses;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bounds and fingerprints the legacy v0.90 TOML config. Only recognized keys
 * are retained.
 */
public final class V095LegacyConfigInspector {
    public static final int MAX_LEGACY_CONFIG_BYTES = 1024 * 1024;

    /**
     * present tells whether a file was found. valid is false for oversize or unreadable files, and
     * a missing file counts as valid.
     */
    public record Report(boolean present, boolean valid, long byteCount, String fingerprint,
                         Map<String, String> recognizedValues, List<String> errors) {
        public Report {
            // A null fingerprint becomes an empty string so shortFingerprint cannot fail.
            fingerprint = fingerprint == null ? "" : fingerprint;
            recognizedValues = Map.copyOf(recognizedValues);
            errors = List.copyOf(errors);
        }

        static Report missing() {
            return new Report(false, true, 0L, "", Map.of(), List.of());
        }

        /**
         * Returns the first twelve hex characters, or the whole string when shorter, including
         * empty.
         */
        public String shortFingerprint() {
            return fingerprint.substring(0, Math.min(12, fingerprint.length()));
        }
    }

    /**
     * Matching uses section plus key, so durationTicks under [v090.fusion] matches, and so does
     * the full dotted name written at top level.
     */
    private static final Set<String> RECOGNIZED = Set.of(
            "v090.fusion.durationTicks", "v090.fusion.cooldownTicks",
            "v090.fusion.masterInteractionRange", "v090.demonPassive.cooldownTicks",
            "v090.majinAbsorption.collectionLimit", "v090.senzuPouch.useCooldownTicks",
            "v090.requestsPerSecond");
    private static volatile Report lastReport = Report.missing();

    public static Report inspect(Path file) {
        // The assignment inside each return updates lastReport on every path.
        if (file == null || !Files.isRegularFile(file)) return lastReport = Report.missing();
        try {
            long size = Files.size(file);
            // The size is checked before reading, so an oversized file is never loaded.
            if (size < 0L || size > MAX_LEGACY_CONFIG_BYTES) {
                return lastReport = new Report(true, false, size, "", Map.of(),
                        List.of("legacy config exceeds the 1 MiB inspection limit"));
            }
            // The byte count passed on is the length actually read, not the earlier size.
            byte[] bytes = Files.readAllBytes(file);
            // The fingerprint is taken over this decoded text re-encoded as UTF-8, which equals
            // the file bytes only when the file is valid UTF-8.
            return lastReport = inspectText(
                    new String(bytes, StandardCharsets.UTF_8), bytes.length);
        } catch (IOException exception) {
            return lastReport = new Report(true, false, 0L, "", Map.of(),
                    List.of("legacy config could not be read: " + exception.getMessage()));
        }
    }

    static Report inspectText(String text, long byteCount) {
        var values = new LinkedHashMap<String, String>();
        String section = "";
        // At most 16,384 lines are scanned for keys, while the hash still covers the full text.
        for (String rawLine : text.lines().limit(16_384L).toList()) {
            String line = stripComment(rawLine).trim();
            if (line.isEmpty()) continue;
            // A header like [[a]] becomes section [a]. Bracketed lines over 128 characters fall
            // through to the key-value check.
            if (line.startsWith("[") && line.endsWith("]") && line.length() <= 128) {
                section = line.substring(1, line.length() - 1).trim();
                continue;
            }
            int equals = line.indexOf('=');
            // Lines with no '=' or with '=' at position zero are skipped.
            if (equals <= 0) continue;
            String key = line.substring(0, equals).trim();
            String qualified = section.isEmpty() ? key : section + "." + key;
            if (!RECOGNIZED.contains(qualified)) continue;
            String value = line.substring(equals + 1).trim();
            // Values keep any quotes as written. Values over 256 characters are dropped, and a
            // repeated key keeps its last value.
            if (value.length() <= 256) values.put(qualified, value);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        return new Report(true, true, byteCount, sha256(bytes), values, List.of());
    }

    /**
     * Only double quotes toggle the quoted state, so a # inside "a#b" survives; a line with an odd
     * number of quotes keeps every # after the last one.
     */
    private static String stripComment(String line) {
        boolean quoted = false;
        for (int index = 0; index < line.length(); index++) {
            char character = line.charAt(index);
            if (character == '"') quoted = !quoted;
            if (character == '#' && !quoted) return line.substring(0, index);
        }
        return line;
    }

    /**
     * Produces 64 upper-case hex characters.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().withUpperCase()
                    .formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }

    public static Report lastReport() {
        return lastReport;
    }

    private V095LegacyConfigInspector() {}
}
