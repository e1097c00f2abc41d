// Stand-in for Minecraft's structure: a kind of placed landmark.
package net.minecraft.world.level.levelgen.structure;

public abstract class Structure {
}
