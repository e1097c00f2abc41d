/*
 * Exposes the native Skill's level field as a setter, so code outside Skill can write it directly.
 */
package com.dramenix.noeabosses.mixin;

import com.dragonminez.common.stats.skills.Skill;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = Skill.class, remap = false)
public interface NativeSkillLevelAccess {
    @Accessor("level")
    void noea$restoreLearnedLevel(int value);
}
