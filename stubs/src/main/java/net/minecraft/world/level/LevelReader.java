// Stand-in for Minecraft's read access to a level: blocks, heights and whether a place is free.
package net.minecraft.world.level;

public interface LevelReader extends BlockGetter {
    boolean m_5776_();

    int m_5736_();
}
