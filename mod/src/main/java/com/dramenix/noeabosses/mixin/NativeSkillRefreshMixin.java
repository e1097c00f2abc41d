/*
 * Redirects each setMaxLevel call that Skills makes during load, default registration and the
 * non-form refresh into NativeSkillRefresh.updateMaximum. Each redirect passes the skill, the new
 * maximum and a setter for the skill's level built from NativeSkillLevelAccess. The helper
 * therefore decides both the maximum update and whether to write the level back. The three
 * redirects are identical and differ only in the native method they target.
 */
package com.dramenix.noeabosses.mixin;

import com.dramenix.noeabosses.NativeSkillRefresh;
import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = Skills.class, remap = false)
public abstract class NativeSkillRefreshMixin {
    // =========================================================================
    //  Every native max-level update goes through NativeSkillRefresh, which can
    //  restore the learned level afterwards.
    // =========================================================================
    @Redirect(method = "load",
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/stats/skills/Skill;setMaxLevel(I)V"),
            require = 1)
    private void noea$keepLoadedLevel(Skill skill, int max) {
        // The cast through Object is needed because the compiler cannot see that Skill implements
        // the accessor interface; Mixin applies it at runtime.
        NativeSkillRefresh.updateMaximum(skill, max,
                ((NativeSkillLevelAccess) (Object) skill)::noea$restoreLearnedLevel);
    }

    @Redirect(method = "registerDefaultSkill",
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/stats/skills/Skill;setMaxLevel(I)V"),
            require = 1)
    private void noea$keepExistingLevel(Skill skill, int max) {
        // require = 1 on each redirect makes the mixin fail to apply if its native method no
        // longer contains a setMaxLevel call.
        NativeSkillRefresh.updateMaximum(skill, max,
                ((NativeSkillLevelAccess) (Object) skill)::noea$restoreLearnedLevel);
    }

    @Redirect(method = "refreshNonFormSkillMaxLevels",
            at = @At(value = "INVOKE", target = "Lcom/dragonminez/common/stats/skills/Skill;setMaxLevel(I)V"),
            require = 1)
    private void noea$keepRefreshedLevel(Skill skill, int max) {
        NativeSkillRefresh.updateMaximum(skill, max,
                ((NativeSkillLevelAccess) (Object) skill)::noea$restoreLearnedLevel);
    }
}
