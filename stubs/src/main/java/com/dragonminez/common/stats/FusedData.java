// Stand-in for the host mod's fusion overlay: the fused character's skills and techniques, moved back into the fusers' stats on split, saved to NBT
package com.dragonminez.common.stats;

import com.dragonminez.common.stats.skills.Skill;
import com.dragonminez.common.stats.skills.Skills;
import com.dragonminez.common.stats.techniques.TechniqueData;
import com.dragonminez.common.stats.techniques.Techniques;
import net.minecraft.nbt.CompoundTag;

public class FusedData {
    private final Skills skills = new Skills();
    private final Techniques techniques = new Techniques();

    public Skills getSkills() {
        return this.skills;
    }

    public Techniques getTechniques() {
        return this.techniques;
    }

    public static FusedData fromTag(CompoundTag tag) {
        return fromTag(tag, null);
    }

    public static FusedData fromTag(CompoundTag tag, FusedData previous) {
        FusedData data = new FusedData();
        data.skills.load(tag.m_128469_("Skills"));
        data.techniques.load(tag.m_128469_("Techniques"));
        return data;
    }

    public void reconcileInto(StatsData recipient, StatsData other) {
        for (Skill skill : this.skills.getAllSkills().values()) {
            if (recipient.getSkills().getSkillLevel(skill.getName()) < skill.getLevel()) {
                recipient.getSkills().registerDefaultSkill(skill.getName(), Math.max(skill.getMaxLevel(), recipient.getSkills().getMaxSkillLevel(skill.getName())));
                recipient.getSkills().setSkillLevel(skill.getName(), skill.getLevel());
            }
        }
        for (TechniqueData technique : this.techniques.getUnlockedTechniques().values()) {
            if (!recipient.getTechniques().getUnlockedTechniques().containsKey(technique.getId())) {
                recipient.getTechniques().unlockTechnique(TechniqueData.fromTag(technique.save()));
            }
        }
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Skills", this.skills.save());
        tag.m_128365_("Techniques", this.techniques.save());
        return tag;
    }
}
