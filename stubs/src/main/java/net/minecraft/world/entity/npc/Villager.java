// Stand-in for Minecraft's villager: an ageable mob with its brain.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.level.Level;

/**
 * Imitates a villager whose brain is cast to its own type.
 */
public class Villager extends AgeableMob {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Villager> m_6274_() {
        return (Brain<Villager>) super.m_6274_();
    }
}
