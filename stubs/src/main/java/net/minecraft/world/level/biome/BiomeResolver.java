// Stand-in for Minecraft's biome resolver: the biome at a quart position.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeResolver {
    Holder<Biome> m_203407_(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
