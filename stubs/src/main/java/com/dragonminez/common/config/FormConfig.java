// Stand-in for the host mod's form group config: form type and the forms of one group, read from and written to JSON
package com.dragonminez.common.config;

import com.dragonminez.common.stats.character.Character;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FormConfig {
    private String formType = "";
    private Map<String, FormData> forms = new LinkedHashMap<>();

    public String getFormType() {
        return this.formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public Map<String, FormData> getForms() {
        return this.forms;
    }

    public void setForms(Map<String, FormData> forms) {
        this.forms = forms;
    }

    public FormData getForm(String name) {
        return this.forms == null ? null : this.forms.get(name);
    }

    public static class FormData {
        private String name = "";
        private String customModel = "";
        private String hairType = "";
        private String forcedHairCode = "";
        private String hairColor = "";
        private String bodyColor1 = "";
        private String bodyColor2 = "";
        private String bodyColor3 = "";
        private String eye1Color = "";
        private String eye2Color = "";
        private String auraType = "";
        private String auraColor = "";
        private Integer auraLayer;
        private String extraAuraType = "";
        private String extraAuraColor = "";
        private Integer extraAuraLayer;
        private String extraFormLayer = "";
        private String extraFormColor = "";
        private String tintColor = "";
        private double tintIntensity = 0.0D;
        private Boolean hasLightnings = false;
        private String lightningColor = "";
        private boolean keepBaseFormHeadBones = false;
        private String transformationAnimation = "";
        private Float[] modelScaling;
        private String formCombo = "";
        private List<String> incompatibleWith = new ArrayList<>();
        private int unlockOnSkillLevel;
        private String formRequisite = "";
        private String formRequisiteType = "";
        private Double unlockOnMastery = 0.0D;
        private Double allowFreeTransformOnMastery = 0.0D;
        private Double maxMastery = 100.0D;
        private List<String> shareMasteryWith = new ArrayList<>();
        private Double strMultiplier = 1.0D;
        private Double skpMultiplier = 1.0D;
        private Double stmMultiplier = 1.0D;
        private Double defMultiplier = 1.0D;
        private Double vitMultiplier = 1.0D;
        private Double pwrMultiplier = 1.0D;
        private Double eneMultiplier = 1.0D;
        private Double speedMultiplier = 1.0D;
        private Double attackSpeed = 1.0D;
        private Double maxStatsMultiplier = 1.0D;
        private Double energyDrain = 0.0D;
        private Double staminaDrain = 0.0D;
        private Double healthDrain = 0.0D;
        private Double staminaDrainMultiplier = 1.0D;
        private FormData.OutlineShaderConfig outlineShader;
        private transient float[] rgbHairColor;
        private transient float[] rgbBodyColor1;
        private transient float[] rgbBodyColor2;
        private transient float[] rgbBodyColor3;
        private transient float[] rgbEye1Color;
        private transient float[] rgbEye2Color;
        private transient float[] rgbAuraColor;
        private transient float[] rgbExtraAuraColor;
        private transient float[] rgbExtraFormColor;
        private transient float[] rgbTintColor;

        public String getName() {
            return this.name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getCustomModel() {
            return this.customModel;
        }

        public void setCustomModel(String customModel) {
            this.customModel = customModel;
        }

        public String getHairType() {
            return this.hairType;
        }

        public void setHairType(String hairType) {
            this.hairType = hairType;
        }

        public String getForcedHairCode() {
            return this.forcedHairCode;
        }

        public void setForcedHairCode(String forcedHairCode) {
            this.forcedHairCode = forcedHairCode;
        }

        public String getHairColor() {
            return this.hairColor;
        }

        public void setHairColor(String hairColor) {
            this.hairColor = hairColor;
        }

        public String getBodyColor1() {
            return this.bodyColor1;
        }

        public void setBodyColor1(String bodyColor1) {
            this.bodyColor1 = bodyColor1;
        }

        public String getBodyColor2() {
            return this.bodyColor2;
        }

        public void setBodyColor2(String bodyColor2) {
            this.bodyColor2 = bodyColor2;
        }

        public String getBodyColor3() {
            return this.bodyColor3;
        }

        public void setBodyColor3(String bodyColor3) {
            this.bodyColor3 = bodyColor3;
        }

        public String getEye1Color() {
            return this.eye1Color;
        }

        public void setEye1Color(String eye1Color) {
            this.eye1Color = eye1Color;
        }

        public String getEye2Color() {
            return this.eye2Color;
        }

        public void setEye2Color(String eye2Color) {
            this.eye2Color = eye2Color;
        }

        public String getAuraType() {
            return this.auraType;
        }

        public void setAuraType(String auraType) {
            this.auraType = auraType;
        }

        public String getAuraColor() {
            return this.auraColor;
        }

        public void setAuraColor(String auraColor) {
            this.auraColor = auraColor;
        }

        public Integer getAuraLayer() {
            return this.auraLayer;
        }

        public String getExtraAuraType() {
            return this.extraAuraType;
        }

        public String getExtraAuraColor() {
            return this.extraAuraColor;
        }

        public void setExtraAuraColor(String extraAuraColor) {
            this.extraAuraColor = extraAuraColor;
        }

        public Integer getExtraAuraLayer() {
            return this.extraAuraLayer;
        }

        public String getExtraFormLayer() {
            return this.extraFormLayer;
        }

        public void setExtraFormLayer(String extraFormLayer) {
            this.extraFormLayer = extraFormLayer;
        }

        public String getExtraFormColor() {
            return this.extraFormColor;
        }

        public void setExtraFormColor(String extraFormColor) {
            this.extraFormColor = extraFormColor;
        }

        public String getTintColor() {
            return this.tintColor;
        }

        public double getTintIntensity() {
            return this.tintIntensity;
        }

        public Boolean getHasLightnings() {
            return this.hasLightnings;
        }

        public void setHasLightnings(Boolean hasLightnings) {
            this.hasLightnings = hasLightnings;
        }

        public String getLightningColor() {
            return this.lightningColor;
        }

        public void setLightningColor(String lightningColor) {
            this.lightningColor = lightningColor;
        }

        public boolean isKeepBaseFormHeadBones() {
            return this.keepBaseFormHeadBones;
        }

        public void setKeepBaseFormHeadBones(boolean keepBaseFormHeadBones) {
            this.keepBaseFormHeadBones = keepBaseFormHeadBones;
        }

        public String getTransformationAnimation() {
            return this.transformationAnimation;
        }

        public void setTransformationAnimation(String transformationAnimation) {
            this.transformationAnimation = transformationAnimation;
        }

        public Float[] getModelScaling() {
            return this.modelScaling;
        }

        public void setModelScaling(Float[] modelScaling) {
            this.modelScaling = modelScaling;
        }

        public String getFormCombo() {
            return this.formCombo;
        }

        public List<String> getIncompatibleWith() {
            return this.incompatibleWith;
        }

        public int getUnlockOnSkillLevel() {
            return this.unlockOnSkillLevel;
        }

        public void setUnlockOnSkillLevel(int unlockOnSkillLevel) {
            this.unlockOnSkillLevel = unlockOnSkillLevel;
        }

        public void setFormRequisite(String formRequisite) {
            this.formRequisite = formRequisite;
        }

        public void setFormRequisiteType(String formRequisiteType) {
            this.formRequisiteType = formRequisiteType;
        }

        public void setUnlockOnMastery(Double unlockOnMastery) {
            this.unlockOnMastery = unlockOnMastery;
        }

        public Double getAllowFreeTransformOnMastery() {
            return this.allowFreeTransformOnMastery;
        }

        public void setAllowFreeTransformOnMastery(Double allowFreeTransformOnMastery) {
            this.allowFreeTransformOnMastery = allowFreeTransformOnMastery;
        }

        public Double getMaxMastery() {
            return this.maxMastery;
        }

        public void setMaxMastery(Double maxMastery) {
            this.maxMastery = maxMastery;
        }

        public void setShareMasteryWith(List<String> shareMasteryWith) {
            this.shareMasteryWith = shareMasteryWith;
        }

        public Double getStrMultiplier() {
            return this.strMultiplier;
        }

        public void setStrMultiplier(Double strMultiplier) {
            this.strMultiplier = strMultiplier;
        }

        public void setSkpMultiplier(Double skpMultiplier) {
            this.skpMultiplier = skpMultiplier;
        }

        public void setStmMultiplier(Double stmMultiplier) {
            this.stmMultiplier = stmMultiplier;
        }

        public void setDefMultiplier(Double defMultiplier) {
            this.defMultiplier = defMultiplier;
        }

        public void setVitMultiplier(Double vitMultiplier) {
            this.vitMultiplier = vitMultiplier;
        }

        public void setPwrMultiplier(Double pwrMultiplier) {
            this.pwrMultiplier = pwrMultiplier;
        }

        public void setEneMultiplier(Double eneMultiplier) {
            this.eneMultiplier = eneMultiplier;
        }

        public Double getSpeedMultiplier() {
            return this.speedMultiplier;
        }

        public void setSpeedMultiplier(Double speedMultiplier) {
            this.speedMultiplier = speedMultiplier;
        }

        public Double getAttackSpeed() {
            return this.attackSpeed;
        }

        public void setMaxStatsMultiplier(Double maxStatsMultiplier) {
            this.maxStatsMultiplier = maxStatsMultiplier;
        }

        public Double getEnergyDrain() {
            return this.energyDrain;
        }

        public void setEnergyDrain(Double energyDrain) {
            this.energyDrain = energyDrain;
        }

        public Double getStaminaDrain() {
            return this.staminaDrain;
        }

        public void setStaminaDrain(Double staminaDrain) {
            this.staminaDrain = staminaDrain;
        }

        public Double getHealthDrain() {
            return this.healthDrain;
        }

        public void setHealthDrain(Double healthDrain) {
            this.healthDrain = healthDrain;
        }

        public Double getStaminaDrainMultiplier() {
            return this.staminaDrainMultiplier;
        }

        public FormData.OutlineShaderConfig getOutlineShader() {
            return this.outlineShader;
        }

        public void setOutlineShader(FormData.OutlineShaderConfig outlineShader) {
            this.outlineShader = outlineShader;
        }

        public float[] getRgbHairColor() {
            return this.rgbHairColor != null ? this.rgbHairColor : this.hairColor.isEmpty() ? null : Character.rgb(this.hairColor);
        }

        public void setRgbHairColor(float[] rgb) {
            this.rgbHairColor = rgb;
        }

        public float[] getRgbBodyColor1() {
            return this.rgbBodyColor1 != null ? this.rgbBodyColor1 : this.bodyColor1.isEmpty() ? null : Character.rgb(this.bodyColor1);
        }

        public void setRgbBodyColor1(float[] rgb) {
            this.rgbBodyColor1 = rgb;
        }

        public float[] getRgbBodyColor2() {
            return this.rgbBodyColor2 != null ? this.rgbBodyColor2 : this.bodyColor2.isEmpty() ? null : Character.rgb(this.bodyColor2);
        }

        public void setRgbBodyColor2(float[] rgb) {
            this.rgbBodyColor2 = rgb;
        }

        public float[] getRgbBodyColor3() {
            return this.rgbBodyColor3 != null ? this.rgbBodyColor3 : this.bodyColor3.isEmpty() ? null : Character.rgb(this.bodyColor3);
        }

        public void setRgbBodyColor3(float[] rgb) {
            this.rgbBodyColor3 = rgb;
        }

        public float[] getRgbEye1Color() {
            return this.rgbEye1Color != null ? this.rgbEye1Color : this.eye1Color.isEmpty() ? null : Character.rgb(this.eye1Color);
        }

        public void setRgbEye1Color(float[] rgb) {
            this.rgbEye1Color = rgb;
        }

        public float[] getRgbEye2Color() {
            return this.rgbEye2Color != null ? this.rgbEye2Color : this.eye2Color.isEmpty() ? null : Character.rgb(this.eye2Color);
        }

        public void setRgbEye2Color(float[] rgb) {
            this.rgbEye2Color = rgb;
        }

        public float[] getRgbAuraColor() {
            return this.rgbAuraColor != null ? this.rgbAuraColor : this.auraColor.isEmpty() ? null : Character.rgb(this.auraColor);
        }

        public void setRgbAuraColor(float[] rgb) {
            this.rgbAuraColor = rgb;
        }

        public float[] getRgbExtraAuraColor() {
            return this.rgbExtraAuraColor != null ? this.rgbExtraAuraColor : this.extraAuraColor.isEmpty() ? null : Character.rgb(this.extraAuraColor);
        }

        public void setRgbExtraAuraColor(float[] rgb) {
            this.rgbExtraAuraColor = rgb;
        }

        public void setRgbExtraFormColor(float[] rgb) {
            this.rgbExtraFormColor = rgb;
        }

        public float[] getRgbTintColor() {
            return this.rgbTintColor != null ? this.rgbTintColor : this.tintColor.isEmpty() ? null : Character.rgb(this.tintColor);
        }

        public boolean hasCustomModel() {
            return this.customModel != null && !this.customModel.isEmpty();
        }

        public boolean hasHairCodeOverride() {
            return this.forcedHairCode != null && !this.forcedHairCode.isEmpty();
        }

        public boolean hasDefinedHairType() {
            return this.hairType != null && !this.hairType.isEmpty();
        }

        public boolean hasHairColorOverride() {
            return this.hairColor != null && !this.hairColor.isEmpty();
        }

        public boolean hasExtraAura() {
            return this.extraAuraType != null && !this.extraAuraType.isEmpty();
        }

        public double getStatMultiplier(String stat) {
            Double value = switch (stat) {
                case "STR" -> this.strMultiplier;
                case "SKP" -> this.skpMultiplier;
                case "STM" -> this.stmMultiplier;
                case "DEF", "RES" -> this.defMultiplier;
                case "VIT" -> this.vitMultiplier;
                case "PWR" -> this.pwrMultiplier;
                case "ENE" -> this.eneMultiplier;
                default -> 1.0D;
            };
            return value == null ? 1.0D : value;
        }

        public static class OutlineShaderConfig {
            private boolean enabled;
            private String primaryColor = "";
            private String secondaryColor = "";
            private double outlineThickness = 1.0D;

            public boolean isEnabled() {
                return this.enabled;
            }

            public void setEnabled(boolean enabled) {
                this.enabled = enabled;
            }

            public String getPrimaryColor() {
                return this.primaryColor;
            }

            public String getSecondaryColor() {
                return this.secondaryColor;
            }

            public double getOutlineThickness() {
                return this.outlineThickness;
            }

            public void setPrimaryColor(String primaryColor) {
                this.primaryColor = primaryColor;
            }

            public void setSecondaryColor(String secondaryColor) {
                this.secondaryColor = secondaryColor;
            }

            public void setOutlineThickness(double outlineThickness) {
                this.outlineThickness = outlineThickness;
            }
        }
    }
}
