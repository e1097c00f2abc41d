// Stand-in for GeckoLib's GeckoLibCache: cache of loaded models and animations by resource id; a model is baked from its geo file (bones only) on first use, and a missing file gives a blank model
package software.bernie.geckolib.cache;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.loading.object.BakedAnimations;

public final class GeckoLibCache {
    private static final Map<ResourceLocation, BakedAnimations> ANIMATIONS = new HashMap<>();
    private static final Map<ResourceLocation, BakedGeoModel> MODELS = new HashMap<>();

    private GeckoLibCache() {
    }

    public static Map<ResourceLocation, BakedAnimations> getBakedAnimations() {
        return ANIMATIONS;
    }

    public static Map<ResourceLocation, BakedGeoModel> getBakedModels() {
        return MODELS;
    }

    /** The model baked from assets/<namespace>/<path> on the class path. */
    public static BakedGeoModel loadModel(ResourceLocation location) {
        return MODELS.computeIfAbsent(location, GeckoLibCache::bake);
    }

    private static BakedGeoModel bake(ResourceLocation location) {
        String file = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        List<GeoBone> topLevel = new ArrayList<>();
        try (InputStream input = GeckoLibCache.class.getClassLoader().getResourceAsStream(file)) {
            if (input == null) return new BakedGeoModel(topLevel);
            JsonObject geometry = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
            Map<String, GeoBone> bones = new LinkedHashMap<>();
            for (JsonElement element : geometry.getAsJsonArray("bones")) {
                JsonObject json = element.getAsJsonObject();
                GeoBone parent = json.has("parent") ? bones.get(json.get("parent").getAsString()) : null;
                // Builds each bone from its name and parent only. Cubes, pivot, rotation and the
                // mirror, inflate, dontRender and reset values stay unset, whereas GeckoLib bakes
                // them from the geo file.
                GeoBone bone = new GeoBone(parent, json.get("name").getAsString(), null, null, null, null);
                bones.put(bone.getName(), bone);
                if (parent == null) topLevel.add(bone);
                else parent.getChildBones().add(bone);
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        return new BakedGeoModel(topLevel);
    }
}
