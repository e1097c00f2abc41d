// Stand-in for Minecraft's scoreboard team: whether its members may hurt each other.
package net.minecraft.world.scores;

public abstract class Team {
    public abstract boolean m_6260_();
}
