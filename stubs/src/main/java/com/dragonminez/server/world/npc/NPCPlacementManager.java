// Stand-in for the host mod's NPC placement manager: its default placements (the Other World's masters, Enma by the spirits' arrival deck), each placed as the server starts, to stay, or moved back to its spot when a placed one stands already
package com.dragonminez.server.world.npc;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class NPCPlacementManager {
    private static final String PLACEMENT_ID = "dmz_npc_placement_id";
    private static final List<NPCPlacement> placements = new ArrayList<>();

    /** The placements in force, from the defaults; each is placed in its level once the levels stand. */
    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        placements.clear();
        for (JsonElement element : defaultPlacements()) placements.add(parsePlacement(element.getAsJsonObject()));
        for (NPCPlacement placement : placements) {
            ServerLevel level = event.getServer().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation(placement.dimension())));
            if (level != null) spawnOrUpdate(level, placement);
        }
    }

    /** Enma on the cloud deck spirits arrive on, King Kai and the Elder Kai on top of two landmarks of the upper Other World. */
    private static JsonArray defaultPlacements() {
        return JsonParser.parseString("""
                [{"id": "enma", "entity": "dragonminez:master_enma", "dimension": "dragonminez:otherworld", "x": 0.5, "y": 100, "z": 4.5},
                 {"id": "kaiosama", "entity": "dragonminez:master_kaiosama", "dimension": "dragonminez:otherworld", "x": -695.5, "y": 125, "z": -695.5},
                 {"id": "oldkai", "entity": "dragonminez:master_oldkai", "dimension": "dragonminez:otherworld", "x": -295.5, "y": 125, "z": -695.5}]
                """).getAsJsonArray();
    }

    private static NPCPlacement parsePlacement(JsonObject json) {
        return new NPCPlacement(json.get("id").getAsString(), json.get("entity").getAsString(), json.get("dimension").getAsString(),
                json.get("x").getAsDouble(), json.get("y").getAsDouble(), json.get("z").getAsDouble());
    }

    private static Position resolvePosition(ServerLevel level, NPCPlacement placement) {
        return new Position(placement.x(), placement.y(), placement.z());
    }

    /** Moves the placed entity to its spot, or places a new one there. */
    private static void spawnOrUpdate(ServerLevel level, NPCPlacement placement) {
        Position at = resolvePosition(level, placement);
        Entity entity = findPlacedEntity(level, placement.id());
        if (entity == null) {
            entity = BuiltInRegistries.f_256780_.m_7745_(new ResourceLocation(placement.entity())).m_20615_(level);
            entity.getPersistentData().m_128359_(PLACEMENT_ID, placement.id());
            if (entity instanceof Mob mob) mob.m_21530_();
            entity.m_7678_(at.x(), at.y(), at.z(), 0.0F, 0.0F);
            level.m_7967_(entity);
        } else {
            entity.m_7678_(at.x(), at.y(), at.z(), entity.m_146908_(), entity.m_146909_());
        }
    }

    /** The entity placed under that id; any other that carries the id is a duplicate, and is removed. */
    private static Entity findPlacedEntity(ServerLevel level, String id) {
        List<Entity> placed = new ArrayList<>();
        for (Entity entity : level.m_8583_()) {
            if (id.equals(entity.getPersistentData().m_128461_(PLACEMENT_ID))) placed.add(entity);
        }
        for (Entity duplicate : placed.subList(Math.min(1, placed.size()), placed.size())) duplicate.m_146870_();
        return placed.isEmpty() ? null : placed.get(0);
    }

    public record NPCPlacement(String id, String entity, String dimension, double x, double y, double z) {
    }

    private record Position(double x, double y, double z) {
    }
}
