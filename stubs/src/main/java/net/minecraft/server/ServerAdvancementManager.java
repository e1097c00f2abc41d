// Stand-in for Minecraft's advancement manager: the advancements read from data/<namespace>/advancements, with their criteria and requirements.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Keeps for each loaded advancement only its id and requirement groups, one group per criterion
 * when none are given; unlike the game, it parses no parent, display or rewards and checks no
 * requirement names.
 */
public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    private Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    public ServerAdvancementManager() {
        super(new Gson(), "advancements");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> entries, ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, Advancement> loaded = new HashMap<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : entries.entrySet()) {
            JsonObject json = entry.getValue().getAsJsonObject();
            List<List<String>> requirements = new ArrayList<>();
            if (json.has("requirements")) {
                for (JsonElement group : json.getAsJsonArray("requirements")) {
                    List<String> names = new ArrayList<>();
                    for (JsonElement name : (JsonArray) group) names.add(name.getAsString());
                    requirements.add(names);
                }
            } else if (json.has("criteria")) {
                for (String criterion : json.getAsJsonObject("criteria").keySet()) requirements.add(List.of(criterion));
            }
            loaded.put(entry.getKey(), new Advancement(entry.getKey(), requirements));
        }
        advancements = loaded;
    }

    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }

    public Advancement getAdvancement(ResourceLocation id) {
        return m_136041_(id);
    }

    public Collection<Advancement> m_136028_() {
        return advancements.values();
    }
}
