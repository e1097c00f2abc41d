// Stand-in for the mod loader's scan of a mod file: finds the classpath root that holds META-INF/mods.toml, its mod id, and the classes annotated @Mod or @Mod.EventBusSubscriber.
package net.minecraft.client.main;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class ModFiles {
    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final Pattern MOD_ID = Pattern.compile("(?m)^\\s*modId\\s*=\\s*\"([^\"]+)\"");
    private static final Pattern VERSION = Pattern.compile("(?m)^\\s*version\\s*=\\s*\"([^\"]+)\"");
    /** The annotation descriptors as they stand in a class file's constant pool. */
    private static final byte[][] MARKERS = {
            "Lnet/minecraftforge/fml/common/Mod;".getBytes(StandardCharsets.UTF_8),
            "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;".getBytes(StandardCharsets.UTF_8)};

    final Path root;
    final String modId;
    final String version;

    private ModFiles(Path root, String modId, String version) {
        this.root = root;
        this.modId = modId;
        this.version = version;
    }

    /** The mod on the classpath: the directory or jar whose mods.toml the loader finds first. */
    static ModFiles find(ClassLoader loader) throws IOException {
        // Only the first mods.toml the class loader returns is read, so just one mod is found;
        // Forge's loader scans every mod file on its mod path.
        URL toml = loader.getResource(MODS_TOML);
        if (toml == null) throw new IOException("No " + MODS_TOML + " on the classpath: put the mod's jar or classes there");
        Path file = path(toml);
        String text = Files.readString(file, StandardCharsets.UTF_8);
        int mods = text.indexOf("[[mods]]");
        Matcher id = MOD_ID.matcher(text);
        // Only the first modId after the first [[mods]] header is taken, whereas Forge reads every
        // [[mods]] table in a mods.toml, so a file declaring several mods yields just one here.
        if (mods < 0 || !id.find(mods)) throw new IOException(toml + " names no [[mods]] modId");
        Matcher version = VERSION.matcher(text);
        return new ModFiles(file.getParent().getParent(), id.group(1), version.find(mods) ? version.group(1) : "0");
    }

    private static Path path(URL url) throws IOException {
        try {
            URI uri = url.toURI();
            if (!"jar".equals(uri.getScheme())) return Path.of(uri);
            FileSystem jar;
            try {
                jar = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException exception) {
                jar = FileSystems.getFileSystem(uri);
            }
            return jar.getPath("/" + MODS_TOML);
        } catch (URISyntaxException exception) {
            throw new IOException(exception);
        }
    }

    /** The binary names of the classes whose class file mentions one of the two annotations, without loading any. */
    List<String> annotatedClassNames() throws IOException {
        List<String> names = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String relative = root.relativize(file).toString().replace('\\', '/');
                if (!relative.endsWith(".class") || relative.startsWith("META-INF/")) continue;
                if (mentionsMarker(Files.readAllBytes(file))) {
                    names.add(relative.substring(0, relative.length() - ".class".length()).replace('/', '.'));
                }
            }
        }
        names.sort(null);
        return names;
    }

    private static boolean mentionsMarker(byte[] bytes) {
        for (byte[] marker : MARKERS) {
            outer:
            for (int start = 0; start <= bytes.length - marker.length; start++) {
                for (int i = 0; i < marker.length; i++) {
                    if (bytes[start + i] != marker[i]) continue outer;
                }
                return true;
            }
        }
        return false;
    }

    /** The dimensions the mod's data defines: data/<namespace>/dimension/<path>.json. */
    List<String> dimensionIds() throws IOException {
        List<String> ids = new ArrayList<>();
        Path data = root.resolve("data");
        if (!Files.isDirectory(data)) return ids;
        try (Stream<Path> namespaces = Files.list(data)) {
            for (Path namespace : (Iterable<Path>) namespaces::iterator) {
                Path folder = namespace.resolve("dimension");
                if (!Files.isDirectory(folder)) continue;
                String name = namespace.getFileName().toString().replace("/", "");
                try (Stream<Path> files = Files.walk(folder)) {
                    for (Path file : (Iterable<Path>) files::iterator) {
                        String relative = folder.relativize(file).toString().replace('\\', '/');
                        if (relative.endsWith(".json")) ids.add(name + ":" + relative.substring(0, relative.length() - 5));
                    }
                }
            }
        }
        ids.sort(null);
        return ids;
    }
}
