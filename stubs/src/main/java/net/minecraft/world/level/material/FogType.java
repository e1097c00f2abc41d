// Stand-in for Minecraft's fog types: what the camera is inside.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA, WATER, POWDER_SNOW, NONE
}
