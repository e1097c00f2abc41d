/*
 * Redirects the third load of local slot 2 in NamekVillagerEntity.refreshBrain to the brain that
 * m_6274_ returns on the entity itself, so the configuration is applied to the villager's current
 * brain and not to the stale one.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.common.init.entities.namek.NamekVillagerEntity;

import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/** Makes refreshBrain configure the villager's current brain instead of the stale copy. */
@Mixin(NamekVillagerEntity.class)
public abstract class NamekVillagerBrainRepairMixin
{
    /**
     * With require = 1, loading fails if refreshBrain no longer has this third load of slot 2.
     */
    @ModifyVariable(method = "refreshBrain", at = @At(value = "LOAD", ordinal = 2), index = 2, require = 1)
    private Brain<Villager> noea$configureCopiedBrain(Brain<Villager> stale)
    {
        return ((NamekVillagerEntity)(Object)this).m_6274_();
    }
}
