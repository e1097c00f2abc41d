// Stand-in for Minecraft's player abilities: invulnerable, flying, may fly, instant build, may build, speeds.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35934_;
    public boolean f_35935_;
    public boolean f_35936_;
    public boolean f_35937_;
    public boolean f_35938_ = true;
    // Instant build under its mapped name, as one caller reads it; Player.getAbilities() copies f_35937_ into it.
    public boolean instabuild;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    /** getFlyingSpeed */
    public float m_35942_() {
        return flyingSpeed;
    }
}
