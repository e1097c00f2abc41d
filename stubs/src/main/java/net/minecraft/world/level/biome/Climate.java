// Stand-in for Minecraft's climate: the noise sampler handed to biome resolvers.
package net.minecraft.world.level.biome;

public class Climate {
    public interface Sampler {
    }
}
