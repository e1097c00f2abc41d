// Stand-in for Minecraft's limb swing state of a walking entity: speed, previous speed and position.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float f_267358_;
    private float f_267371_;
    private float f_267406_;
}
