// Stand-in for Forge's event factory: the mob griefing question, answered by the level's game rule.
package net.minecraftforge.event;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;

public final class ForgeEventFactory {
    private ForgeEventFactory() {
    }

    /** Whether the entity may change blocks: the level's mobGriefing rule, as no listener overrides it here. */
    public static boolean getMobGriefingEvent(Level level, Entity entity) {
        return level.m_46469_().m_46207_(GameRules.f_46132_);
    }
}
