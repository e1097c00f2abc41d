// Stand-in for Minecraft's light engine: no light is computed; the light sections handed to it are kept by layer and section and read back.
package net.minecraft.world.level.lighting;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.chunk.DataLayer;

public class LevelLightEngine {
    private final Map<LightLayer, Map<SectionPos, DataLayer>> sections = new EnumMap<>(LightLayer.class);

    private Map<SectionPos, DataLayer> layer(LightLayer layer) {
        return sections.computeIfAbsent(layer, key -> new HashMap<>());
    }

    public LayerLightEventListener m_75814_(LightLayer layer) {
        return pos -> layer(layer).get(pos);
    }

    public void m_284126_(LightLayer layer, SectionPos pos, DataLayer data) {
        if (data == null) layer(layer).remove(pos);
        else layer(layer).put(pos, data.m_62569_());
    }

    public void m_6191_(SectionPos pos, boolean isEmpty) {
    }

    public void m_9335_(ChunkPos pos, boolean retain) {
    }

    public int m_9323_() {
        return 0;
    }
}
