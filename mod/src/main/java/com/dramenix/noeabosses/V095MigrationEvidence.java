/*
 * Records which files from a fixed list exist in a world's data folder. inspect tests each name
 * once and keeps only regular files, in list order. The compact constructor copies the list, so
 * the record's contents cannot change afterwards.
 */
package com.dramenix.noeabosses;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public record V095MigrationEvidence(List<String> legacyWorldDataFiles) {
    private static final List<String> KNOWN_FILES = List.of(
            "noeabosses_deep_space.dat",
            "noeabosses_world_tournament.dat",
            "noeabosses_capsule_corp.dat",
            "noeabosses_fusion_sessions.dat",
            "noeabosses_tournament_of_power.dat",
            "noeabosses_divine_visitors.dat",
            "noeabosses_realistic_mode.dat");

    public V095MigrationEvidence {
        legacyWorldDataFiles = List.copyOf(legacyWorldDataFiles);
    }

    /**
     * A relative world root is resolved against the working directory first. A directory that
     * carries a listed name is not counted.
     */
    public static V095MigrationEvidence inspect(Path worldRoot) {
        Path data = worldRoot.toAbsolutePath().normalize().resolve("data");
        var found = new ArrayList<String>();
        for (String name : KNOWN_FILES) {
            if (Files.isRegularFile(data.resolve(name))) found.add(name);
        }
        return new V095MigrationEvidence(found);
    }

    /**
     * True when at least one listed file was found.
     */
    public boolean hasLegacyWorldData() {
        return !legacyWorldDataFiles.isEmpty();
    }
}
