// Stand-in for the host mod's skills config: skill costs and races, form, stack and ki skill lists, master offerings, read from JSON
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SkillsConfig {
    private String configVersion = "";
    private Map<String, SkillCosts> skills = new LinkedHashMap<>();
    private List<String> formSkills = new ArrayList<>();
    private List<String> stackSkills = new ArrayList<>();
    private List<String> kiSkills = new ArrayList<>();
    private Map<String, List<String>> skillOfferings = new LinkedHashMap<>();

    public void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public Map<String, SkillCosts> getSkills() {
        return this.skills;
    }

    public SkillCosts getSkillCosts(String skill) {
        return this.skills.get(skill);
    }

    public boolean isSkillAllowedForRace(String skill, String race) {
        SkillCosts costs = this.skills.get(skill);
        return costs != null && costs.getAllowedRaces() != null && (costs.getAllowedRaces().contains(race) || costs.getAllowedRaces().contains("all"));
    }

    public List<String> getFormSkills() {
        return this.formSkills;
    }

    public List<String> getStackSkills() {
        return this.stackSkills;
    }

    public List<String> getKiSkills() {
        return this.kiSkills;
    }

    public Map<String, List<String>> getSkillOfferings() {
        return this.skillOfferings;
    }

    public static class SkillCosts {
        private List<Integer> costs;
        private List<String> allowedRaces;

        public SkillCosts(List<Integer> costs, List<String> allowedRaces) {
            this.costs = costs;
            this.allowedRaces = allowedRaces;
        }

        public List<Integer> getCosts() {
            return this.costs;
        }

        public List<String> getAllowedRaces() {
            return this.allowedRaces;
        }
    }
}
