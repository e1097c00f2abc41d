// Stand-in for the host mod's skill table: skills by name with their levels and maximum levels, saved to NBT
package com.dragonminez.common.stats.skills;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;

public class Skills {
    private final Map<String, Skill> skills = new LinkedHashMap<>();

    public Map<String, Skill> getAllSkills() {
        return this.skills;
    }

    public Skill getSkill(String name) {
        return this.skills.get(name);
    }

    public boolean hasSkill(String name) {
        return this.skills.containsKey(name);
    }

    public int getSkillLevel(String name) {
        Skill skill = this.skills.get(name);
        return skill == null ? 0 : skill.getLevel();
    }

    public int getMaxSkillLevel(String name) {
        Skill skill = this.skills.get(name);
        return skill == null ? 0 : skill.getMaxLevel();
    }

    public void setSkillLevel(String name, int level) {
        Skill skill = this.skills.get(name);
        if (skill == null) {
            skill = new Skill(name, 0, Math.max(level, configuredMaximum(name)));
            this.skills.put(name, skill);
        }
        skill.setLevel(level);
    }

    public boolean isSkillActive(String name) {
        Skill skill = this.skills.get(name);
        return skill != null && skill.isActive();
    }

    public void setSkillActive(String name, boolean active) {
        Skill skill = this.skills.get(name);
        if (skill != null) skill.setActive(active);
    }

    public void removeSkill(String name) {
        this.skills.remove(name);
    }

    public void registerDefaultSkill(String name, int maxLevel) {
        Skill skill = this.skills.get(name);
        if (skill == null) this.skills.put(name, new Skill(name, 0, maxLevel));
        else skill.setMaxLevel(maxLevel);
    }

    public void refreshNonFormSkillMaxLevels() {
        SkillsConfig config = ConfigManager.getSkillsConfig();
        for (Skill skill : this.skills.values()) {
            if (config.getFormSkills().contains(skill.getName()) || config.getStackSkills().contains(skill.getName())) continue;
            int maximum = configuredMaximum(skill.getName());
            if (maximum > 0) skill.setMaxLevel(maximum);
        }
    }

    private static int configuredMaximum(String name) {
        SkillsConfig.SkillCosts costs = ConfigManager.getSkillsConfig().getSkills().get(name);
        return costs == null || costs.getCosts() == null ? 0 : costs.getCosts().size();
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (Skill skill : this.skills.values()) tag.m_128365_(skill.getName(), skill.save());
        return tag;
    }

    public void load(CompoundTag tag) {
        this.skills.clear();
        for (String name : tag.m_128431_()) {
            CompoundTag row = tag.m_128469_(name);
            Skill skill = new Skill(name, row.m_128451_("Level"), Integer.MAX_VALUE);
            skill.setMaxLevel(row.m_128451_("MaxLevel"));
            skill.setActive(row.m_128471_("Active"));
            this.skills.put(name, skill);
        }
    }
}
