// Stand-in for Minecraft's function library: the functions of the loaded datapacks (data/<namespace>/functions/<path>.mcfunction), each kept as its command lines, read again on each data reload.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

public class ServerFunctionLibrary extends SimplePreparableReloadListener<Map<ResourceLocation, List<String>>> {
    private static final String FOLDER = "functions";
    private static final String EXTENSION = ".mcfunction";
    private Map<ResourceLocation, List<String>> functions = Map.of();

    /** Each function's lines, without blank lines and '#' comments. */
    @Override
    protected Map<ResourceLocation, List<String>> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, List<String>> loaded = new HashMap<>();
        manager.m_214159_(FOLDER, location -> location.m_135815_().endsWith(EXTENSION)).forEach((location, resource) -> {
            String path = location.m_135815_();
            ResourceLocation id = new ResourceLocation(location.m_135827_(), path.substring(FOLDER.length() + 1, path.length() - EXTENSION.length()));
            try (BufferedReader reader = resource.m_215508_()) {
                loaded.put(id, reader.lines().map(String::strip).filter(line -> !line.isEmpty() && !line.startsWith("#")).toList());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        });
        return loaded;
    }

    @Override
    protected void apply(Map<ResourceLocation, List<String>> prepared, ResourceManager manager, ProfilerFiller profiler) {
        functions = Map.copyOf(prepared);
    }

    /** The function's command lines; empty when no datapack holds it. */
    public Optional<List<String>> getFunction(ResourceLocation id) {
        return Optional.ofNullable(functions.get(id));
    }
}
