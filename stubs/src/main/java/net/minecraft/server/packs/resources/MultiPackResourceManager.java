// Stand-in for Minecraft's resource manager over packs: reads <type>/<namespace>/<path> from each pack root (a folder or a jar), the last pack winning.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;

/**
 * Reads packs from plain folder or file-system paths, unlike Minecraft's, which takes a PackType
 * and PackResources; pack.mcmeta filter sections are not applied here, and each resource's pack id
 * is its root path.
 */
public class MultiPackResourceManager implements ResourceManager {
    private final String type;
    private final List<Path> packRoots;

    /** type is "data" or "assets"; each root holds that folder. */
    public MultiPackResourceManager(String type, List<Path> packRoots) {
        this.type = type;
        this.packRoots = List.copyOf(packRoots);
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = packRoots.size() - 1; i >= 0; i--) {
            Path root = packRoots.get(i);
            Path file = root.resolve(type).resolve(location.m_135827_()).resolve(location.m_135815_());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(root.toString(), () -> Files.newInputStream(file)));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String folder, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path root : packRoots) {
            Path typeRoot = root.resolve(type);
            if (!Files.isDirectory(typeRoot)) continue;
            try (Stream<Path> namespaces = Files.list(typeRoot)) {
                for (Path namespaceDir : (Iterable<Path>) namespaces::iterator) {
                    Path base = namespaceDir.resolve(folder);
                    if (!Files.isDirectory(base)) continue;
                    String namespace = namespaceDir.getFileName().toString().replace("/", "");
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : (Iterable<Path>) files::iterator) {
                            if (!Files.isRegularFile(file)) continue;
                            String path = folder + "/" + base.relativize(file).toString().replace('\\', '/');
                            ResourceLocation location = new ResourceLocation(namespace, path);
                            if (filter.test(location)) found.put(location, new Resource(root.toString(), () -> Files.newInputStream(file)));
                        }
                    }
                }
            } catch (IOException failure) {
                throw new UncheckedIOException(failure);
            }
        }
        return found;
    }
}
