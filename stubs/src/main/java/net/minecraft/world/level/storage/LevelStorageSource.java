// Stand-in for Minecraft's world folder source: the folder of saves and the access to one world in it.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.stream.Stream;

/**
 * Worlds get no session lock here, unlike Minecraft, so closing an access frees nothing.
 */
public class LevelStorageSource {
    private final Path baseDir;

    public LevelStorageSource(Path baseDir) {
        this.baseDir = baseDir;
    }

    public Path m_78257_() {
        return baseDir;
    }

    public LevelStorageAccess m_289864_(String levelId) throws IOException {
        if (levelId.contains("..") || levelId.contains("/") || levelId.contains("\\")) throw new IOException("Invalid world folder name " + levelId);
        return new LevelStorageAccess(levelId);
    }

    public class LevelStorageAccess implements AutoCloseable {
        private final String levelId;
        private final Path levelDirectory;

        LevelStorageAccess(String levelId) {
            this.levelId = levelId;
            this.levelDirectory = baseDir.resolve(levelId);
        }

        public Path getLevelPath(LevelResource resource) {
            return levelDirectory.resolve(resource.m_78187_()).normalize();
        }

        /** Copies the world folder next to itself under a dated name and returns the size copied. */
        public long createBackup() throws IOException {
            // Minecraft zips the world into its backups folder and returns the zip's size, where
            // this stub copies raw files.
            String stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss"));
            Path backup = baseDir.resolve(levelId + "_" + stamp);
            long[] size = {0L};
            if (!Files.isDirectory(levelDirectory)) return 0L;
            try (Stream<Path> walk = Files.walk(levelDirectory)) {
                for (Path source : (Iterable<Path>) walk::iterator) {
                    Path target = backup.resolve(levelDirectory.relativize(source).toString());
                    if (Files.isDirectory(source)) {
                        Files.createDirectories(target);
                    } else {
                        Files.copy(source, target);
                        size[0] += Files.size(source);
                    }
                }
            }
            return size[0];
        }

        @Override
        public void close() {
        }
    }
}
