// Stand-in for Minecraft's level height range: the lowest block and the height, split in 16-block sections.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int m_141928_();

    int m_141937_();

    default int m_151558_() {
        return m_141937_() + m_141928_();
    }

    default int m_151559_() {
        return m_151561_() - m_151560_();
    }

    default int m_151560_() {
        return m_141937_() >> 4;
    }

    default int m_151561_() {
        return ((m_151558_() - 1) >> 4) + 1;
    }

    default boolean m_151570_(BlockPos pos) {
        return m_151562_(pos.m_123342_());
    }

    default boolean m_151562_(int y) {
        return y < m_141937_() || y >= m_151558_();
    }

    default int m_151564_(int y) {
        return (y >> 4) - m_151560_();
    }

    default int m_151568_(int sectionIndex) {
        return sectionIndex + m_151560_();
    }
}
