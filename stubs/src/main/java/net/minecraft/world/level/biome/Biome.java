// Stand-in for Minecraft's biome: a plain value held by registry holders.
package net.minecraft.world.level.biome;

public class Biome {
}
