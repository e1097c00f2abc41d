// Stand-in for the host mod's space pod destinations: read from the data folder spacepod_destinations on each data reload, kept by id for the server
package com.dragonminez.common.spacepod;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class SpacePodDestinationRegistry extends SimpleJsonResourceReloadListener {
    private static List<SpacePodDestinationDefinition> serverDestinations = new ArrayList<>();

    public SpacePodDestinationRegistry() {
        super(new Gson(), "spacepod_destinations");
    }

    @SubscribeEvent
    public static void onAddReloadListeners(AddReloadListenerEvent event) {
        event.addListener(new SpacePodDestinationRegistry());
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> object, ResourceManager manager, ProfilerFiller profiler) {
        List<SpacePodDestinationDefinition> loaded = new ArrayList<>();
        for (Map.Entry<ResourceLocation, JsonElement> entry : new TreeMap<>(object).entrySet()) {
            JsonObject json = entry.getValue().getAsJsonObject();
            loaded.add(new SpacePodDestinationDefinition(entry.getKey().m_135815_(), json.get("name").getAsString(),
                    !json.has("translate") || json.get("translate").getAsBoolean(), json.get("dimension").getAsString(),
                    json.has("icon_index") ? json.get("icon_index").getAsInt() : null,
                    json.has("icon_texture") ? json.get("icon_texture").getAsString() : null,
                    coordinate(json, "x"), coordinate(json, "y"), coordinate(json, "z"),
                    !json.has("show_when_locked") || json.get("show_when_locked").getAsBoolean(),
                    SpacePodUnlockExpression.fromJson(json.has("unlock") ? json.get("unlock") : new JsonPrimitive("ALWAYS"))));
        }
        serverDestinations = loaded;
    }

    /** A coordinate left out keeps the traveller's own. */
    private static double coordinate(JsonObject json, String axis) {
        return json.has(axis) ? json.get(axis).getAsDouble() : Double.NaN;
    }

    public static List<SpacePodDestinationDefinition> getServerDestinations() {
        return serverDestinations;
    }

    public static SpacePodDestinationDefinition getServerDestination(String id) {
        for (SpacePodDestinationDefinition destination : serverDestinations) if (destination.id().equals(id)) return destination;
        return null;
    }
}
