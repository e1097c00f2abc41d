// Stand-in for Minecraft's spawn group data: the marker of data shared by a spawned group.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
