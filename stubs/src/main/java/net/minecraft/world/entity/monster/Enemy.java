// Stand-in for Minecraft's enemy marker: marks hostile mobs.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
