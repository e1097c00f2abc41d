// Stand-in for Minecraft's limb swing state of a walking entity: speed, previous speed and position.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld;
    private float speed;
    private float position;
}
