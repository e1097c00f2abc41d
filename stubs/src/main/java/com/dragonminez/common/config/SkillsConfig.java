// Stand-in for the host mod's skills config: skill costs and races, form, stack and ki skill lists, master offerings, read from JSON; a new one holds the stand-in's default catalog (data/dragonminez/skills.json)
package com.dragonminez.common.config;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SkillsConfig {
    private String configVersion = "";
    private Map<String, SkillCosts> skills = defaultSkills();
    private List<String> formSkills = new ArrayList<>();
    private List<String> stackSkills = new ArrayList<>();
    private List<String> kiSkills = new ArrayList<>();
    private Map<String, List<String>> skillOfferings = new LinkedHashMap<>();

    /** The bundled default catalog's skills, each with its level costs and races. */
    private static Map<String, SkillCosts> defaultSkills() {
        try (Reader reader = new InputStreamReader(SkillsConfig.class.getResourceAsStream("/data/dragonminez/skills.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(JsonParser.parseReader(reader).getAsJsonObject().get("skills"), new TypeToken<LinkedHashMap<String, SkillCosts>>() {}.getType());
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }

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
