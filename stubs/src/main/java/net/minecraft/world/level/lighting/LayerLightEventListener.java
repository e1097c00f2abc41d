// Stand-in for Minecraft's light layer listener: the light data of a section.
package net.minecraft.world.level.lighting;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.DataLayer;

public interface LayerLightEventListener {
    DataLayer m_8079_(SectionPos pos);
}
