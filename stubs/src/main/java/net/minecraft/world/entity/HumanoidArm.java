// Stand-in for Minecraft's arms: left and right.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;
}
