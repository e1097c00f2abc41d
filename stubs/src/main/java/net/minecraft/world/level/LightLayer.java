// Stand-in for Minecraft's light layers: sky and block.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
