// Stand-in for the host mod's race character config: model, appearance defaults and form skill costs, read from JSON
package com.dragonminez.common.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RaceCharacterConfig {
    private Boolean hasGender = true;
    private Boolean hasSaiyanTail = false;
    private Boolean useVanillaSkin = false;
    private String customModel = "";
    private String[] headBones = new String[0];
    private Float[] defaultModelScaling = {1.0F, 1.0F, 1.0F};
    private String defaultHairColor = "#1A1A1A";
    private String defaultBodyColor = "#F2C5A3";
    private String defaultBodyColor2 = "#F2C5A3";
    private String defaultBodyColor3 = "#F2C5A3";
    private String defaultEye1Color = "#1A1A1A";
    private String defaultEye2Color = "#1A1A1A";
    private String defaultAuraColor = "#FFFFFF";
    private Map<String, FormSkillCost> formSkillsCosts = new LinkedHashMap<>();

    public Boolean getHasGender() {
        return this.hasGender;
    }

    public Boolean getHasSaiyanTail() {
        return this.hasSaiyanTail;
    }

    public Boolean getUseVanillaSkin() {
        return this.useVanillaSkin;
    }

    public String getCustomModel() {
        return this.customModel;
    }

    public boolean hasCustomModel() {
        return this.customModel != null && !this.customModel.isEmpty();
    }

    public String[] getHeadBones() {
        return this.headBones;
    }

    public Float[] getDefaultModelScaling() {
        return this.defaultModelScaling;
    }

    public String getDefaultHairColor() {
        return this.defaultHairColor;
    }

    public String getDefaultBodyColor() {
        return this.defaultBodyColor;
    }

    public String getDefaultBodyColor2() {
        return this.defaultBodyColor2;
    }

    public String getDefaultBodyColor3() {
        return this.defaultBodyColor3;
    }

    public String getDefaultEye1Color() {
        return this.defaultEye1Color;
    }

    public String getDefaultEye2Color() {
        return this.defaultEye2Color;
    }

    public String getDefaultAuraColor() {
        return this.defaultAuraColor;
    }

    public Map<String, FormSkillCost> getFormSkillsCosts() {
        return this.formSkillsCosts;
    }

    public void setFormSkillsCosts(Map<String, FormSkillCost> formSkillsCosts) {
        this.formSkillsCosts = formSkillsCosts;
    }

    public Integer[] getFormSkillTpCosts(String group) {
        FormSkillCost cost = this.formSkillsCosts == null ? null : this.formSkillsCosts.get(group);
        return cost == null || cost.getPrices() == null ? new Integer[0] : cost.getPrices().toArray(new Integer[0]);
    }

    public void setFormSkillTpCosts(String group, Integer[] costs) {
        if (this.formSkillsCosts == null) this.formSkillsCosts = new LinkedHashMap<>();
        FormSkillCost cost = this.formSkillsCosts.get(group);
        if (cost == null) this.formSkillsCosts.put(group, new FormSkillCost(true, new ArrayList<>(List.of(costs))));
        else cost.setPrices(new ArrayList<>(List.of(costs)));
    }

    public static class FormSkillCost {
        private boolean buyFromMaster;
        private List<Integer> prices;

        public FormSkillCost(boolean buyFromMaster, List<Integer> prices) {
            this.buyFromMaster = buyFromMaster;
            this.prices = prices;
        }

        public boolean isBuyFromMaster() {
            return this.buyFromMaster;
        }

        public void setBuyFromMaster(boolean buyFromMaster) {
            this.buyFromMaster = buyFromMaster;
        }

        public List<Integer> getPrices() {
            return this.prices;
        }

        public void setPrices(List<Integer> prices) {
            this.prices = prices;
        }
    }
}
