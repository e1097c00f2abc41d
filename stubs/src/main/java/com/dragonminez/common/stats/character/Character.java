// Stand-in for the host mod's character record: race, gender, appearance, forms and hair, saved to NBT
package com.dragonminez.common.stats.character;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.config.RaceCharacterConfig;
import com.dragonminez.common.hair.CustomHair;
import com.dragonminez.common.hair.HairStyleSlot;
import com.dragonminez.common.stats.extras.FormMasteries;
import com.dragonminez.common.stats.extras.UsedForms;
import java.util.EnumMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public class Character {
    private String race = "human";
    private String gender = "male";
    private int bodyType = 0;
    private int hairId = 0;
    private int eyesType = 0;
    private int noseType = 0;
    private int mouthType = 0;
    private int tattooType = 0;
    private String hairColor = "#1A1A1A";
    private String bodyColor = "#F2C5A3";
    private String bodyColor2 = "#F2C5A3";
    private String bodyColor3 = "#F2C5A3";
    private String eye1Color = "#1A1A1A";
    private String eye2Color = "#1A1A1A";
    private String auraColor = "#FFFFFF";
    private String activeHeadBone = "";
    private boolean hasSaiyanTail = false;
    private boolean renderHairBase = true;
    private String activeFormGroup = "";
    private String activeForm = "";
    private String activeStackFormGroup = "";
    private String activeStackForm = "";
    private String selectedFormGroup = "";
    private String selectedForm = "";
    private String selectedStackFormGroup = "";
    private String selectedStackForm = "";
    private boolean hasPreviousFormRecord = false;
    private String previousFormGroup = "";
    private String previousForm = "";
    private boolean hasPreviousStackFormRecord = false;
    private String previousStackFormGroup = "";
    private String previousStackForm = "";
    private final Map<HairStyleSlot, CustomHair> hairStyles = new EnumMap<>(HairStyleSlot.class);

    {
        // A new character has an empty hair in each slot that has its own accessor.
        for (HairStyleSlot slot : new HairStyleSlot[] {HairStyleSlot.BASE, HairStyleSlot.SSJ, HairStyleSlot.SSJ2, HairStyleSlot.SSJ3}) {
            this.hairStyles.put(slot, new CustomHair());
        }
    }
    private int activeFormItemDurationTicks;
    private FormMasteries formMasteries = new FormMasteries();
    private FormMasteries stackFormMasteries = new FormMasteries();
    private UsedForms formsUsedBefore = new UsedForms();

    public String getRace() {
        return this.race;
    }

    public void setRace(String race) {
        this.race = race;
    }

    public String getGender() {
        return this.gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public int getBodyType() {
        return this.bodyType;
    }

    public void setBodyType(int bodyType) {
        this.bodyType = bodyType;
    }

    public int getHairId() {
        return this.hairId;
    }

    public void setHairId(int hairId) {
        this.hairId = hairId;
    }

    public int getEyesType() {
        return this.eyesType;
    }

    public void setEyesType(int eyesType) {
        this.eyesType = eyesType;
    }

    public void setNoseType(int noseType) {
        this.noseType = noseType;
    }

    public void setMouthType(int mouthType) {
        this.mouthType = mouthType;
    }

    public void setTattooType(int tattooType) {
        this.tattooType = tattooType;
    }

    public String getHairColor() {
        return this.hairColor;
    }

    public void setHairColor(String hairColor) {
        this.hairColor = hairColor;
    }

    public String getBodyColor() {
        return this.bodyColor;
    }

    public void setBodyColor(String bodyColor) {
        this.bodyColor = bodyColor;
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

    public String getAuraColor() {
        return this.auraColor;
    }

    public void setAuraColor(String auraColor) {
        this.auraColor = auraColor;
    }

    public String getActiveHeadBone() {
        return this.activeHeadBone;
    }

    public void setActiveHeadBone(String activeHeadBone) {
        this.activeHeadBone = activeHeadBone;
    }

    public boolean isHasSaiyanTail() {
        return this.hasSaiyanTail;
    }

    public void setHasSaiyanTail(boolean hasSaiyanTail) {
        this.hasSaiyanTail = hasSaiyanTail;
    }

    public boolean isRenderHairBase() {
        return this.renderHairBase;
    }

    public void setRenderHairBase(boolean renderHairBase) {
        this.renderHairBase = renderHairBase;
    }

    public String getActiveFormGroup() {
        return this.activeFormGroup;
    }

    public String getActiveForm() {
        return this.activeForm;
    }

    public void setActiveForm(String activeForm) {
        this.activeForm = activeForm;
    }

    public String getActiveStackFormGroup() {
        return this.activeStackFormGroup;
    }

    public String getActiveStackForm() {
        return this.activeStackForm;
    }

    public void setActiveStackForm(String activeStackForm) {
        this.activeStackForm = activeStackForm;
    }

    public String getSelectedFormGroup() {
        return this.selectedFormGroup;
    }

    public void setSelectedFormGroup(String selectedFormGroup) {
        this.selectedFormGroup = selectedFormGroup;
    }

    public String getSelectedForm() {
        return this.selectedForm;
    }

    public void setSelectedForm(String selectedForm) {
        this.selectedForm = selectedForm;
    }

    public String getSelectedStackFormGroup() {
        return this.selectedStackFormGroup;
    }

    public void setSelectedStackFormGroup(String selectedStackFormGroup) {
        this.selectedStackFormGroup = selectedStackFormGroup;
    }

    public void setSelectedStackForm(String selectedStackForm) {
        this.selectedStackForm = selectedStackForm;
    }

    public boolean isHasPreviousFormRecord() {
        return this.hasPreviousFormRecord;
    }

    public String getPreviousFormGroup() {
        return this.previousFormGroup;
    }

    public String getPreviousForm() {
        return this.previousForm;
    }

    public String getRaceName() {
        return this.race;
    }

    public boolean canHaveGender() {
        RaceCharacterConfig config = ConfigManager.getRaceCharacter(this.race);
        return config == null || !Boolean.FALSE.equals(config.getHasGender());
    }

    public boolean areExtraHeadBonesEnabled() {
        return !this.activeHeadBone.isEmpty();
    }

    public String getRenderableHeadBone() {
        return this.activeHeadBone;
    }

    public Float[] getResolvedModelScaling() {
        FormConfig.FormData form = getActiveFormData();
        if (form != null && form.getModelScaling() != null) return form.getModelScaling();
        RaceCharacterConfig config = ConfigManager.getRaceCharacter(this.race);
        if (config != null && config.getDefaultModelScaling() != null) return config.getDefaultModelScaling();
        return new Float[]{1.0F, 1.0F, 1.0F};
    }

    public void setActiveForm(String group, String form) {
        this.activeFormGroup = group == null ? "" : group;
        this.activeForm = form == null ? "" : form;
    }

    public void setActiveStackForm(String group, String form) {
        this.activeStackFormGroup = group == null ? "" : group;
        this.activeStackForm = form == null ? "" : form;
    }

    public boolean hasActiveForm() {
        return !this.activeFormGroup.isEmpty() && !this.activeForm.isEmpty();
    }

    public boolean hasActiveStackForm() {
        return !this.activeStackFormGroup.isEmpty() && !this.activeStackForm.isEmpty();
    }

    public FormConfig.FormData getActiveFormData() {
        return hasActiveForm() ? ConfigManager.getForm(this.race, this.activeFormGroup, this.activeForm) : null;
    }

    public FormConfig.FormData getActiveStackFormData() {
        return hasActiveStackForm() ? ConfigManager.getStackForm(this.activeStackFormGroup, this.activeStackForm) : null;
    }

    public void clearActiveForm() {
        if (hasActiveForm()) {
            this.hasPreviousFormRecord = true;
            this.previousFormGroup = this.activeFormGroup;
            this.previousForm = this.activeForm;
        }
        setActiveForm("", "");
    }

    public void clearActiveForm(ServerPlayer player) {
        clearActiveForm();
    }

    public void clearActiveForm(ServerPlayer player, boolean notify) {
        clearActiveForm();
    }

    public void clearActiveStackForm() {
        if (hasActiveStackForm()) {
            this.hasPreviousStackFormRecord = true;
            this.previousStackFormGroup = this.activeStackFormGroup;
            this.previousStackForm = this.activeStackForm;
        }
        setActiveStackForm("", "");
    }

    public void clearActiveStackForm(ServerPlayer player) {
        clearActiveStackForm();
    }

    public void clearActiveStackForm(ServerPlayer player, boolean notify) {
        clearActiveStackForm();
    }

    public void clearPreviousFormRecord() {
        this.hasPreviousFormRecord = false;
        this.previousFormGroup = "";
        this.previousForm = "";
    }

    public void clearPreviousStackFormRecord() {
        this.hasPreviousStackFormRecord = false;
        this.previousStackFormGroup = "";
        this.previousStackForm = "";
    }

    public static float[] rgb(String hex) {
        String value = hex == null ? "" : hex.trim();
        if (value.startsWith("#")) value = value.substring(1);
        int color;
        try {
            color = value.isEmpty() ? 0xFFFFFF : Integer.parseInt(value, 16);
        } catch (NumberFormatException invalid) {
            color = 0xFFFFFF;
        }
        return new float[]{(color >> 16 & 255) / 255.0F, (color >> 8 & 255) / 255.0F, (color & 255) / 255.0F};
    }

    public float[] getRgbHairColor() {
        return rgb(this.hairColor);
    }

    public float[] getRgbBodyColor() {
        return rgb(this.bodyColor);
    }

    public float[] getRgbBodyColor2() {
        return rgb(this.bodyColor2);
    }

    public float[] getRgbBodyColor3() {
        return rgb(this.bodyColor3);
    }

    public float[] getRgbEye1Color() {
        return rgb(this.eye1Color);
    }

    public float[] getRgbEye2Color() {
        return rgb(this.eye2Color);
    }

    public float[] getRgbAuraColor() {
        return rgb(this.auraColor);
    }

    public CustomHair emptyHair() {
        return new CustomHair();
    }

    public Map<HairStyleSlot, CustomHair> getHairStyles() {
        return this.hairStyles;
    }

    public static CustomHair resolveOwnStyle(Map<HairStyleSlot, CustomHair> styles, HairStyleSlot slot) {
        CustomHair own = styles.get(slot);
        return own != null ? own : styles.get(HairStyleSlot.BASE);
    }

    public CustomHair getHairStyle(HairStyleSlot slot) {
        return this.hairStyles.get(slot);
    }

    public void setHairStyle(HairStyleSlot slot, CustomHair hair) {
        if (hair == null) this.hairStyles.remove(slot);
        else this.hairStyles.put(slot, hair);
    }

    public CustomHair getHairBase() {
        return getHairStyle(HairStyleSlot.BASE);
    }

    public void setHairBase(CustomHair hair) {
        setHairStyle(HairStyleSlot.BASE, hair);
    }

    public CustomHair getHairSSJ() {
        return getHairStyle(HairStyleSlot.SSJ);
    }

    public void setHairSSJ(CustomHair hair) {
        setHairStyle(HairStyleSlot.SSJ, hair);
    }

    public CustomHair getHairSSJ2() {
        return getHairStyle(HairStyleSlot.SSJ2);
    }

    public void setHairSSJ2(CustomHair hair) {
        setHairStyle(HairStyleSlot.SSJ2, hair);
    }

    public CustomHair getHairSSJ3() {
        return getHairStyle(HairStyleSlot.SSJ3);
    }

    public void setHairSSJ3(CustomHair hair) {
        setHairStyle(HairStyleSlot.SSJ3, hair);
    }

    public int getActiveFormItemDurationTicks() {
        return this.activeFormItemDurationTicks;
    }

    public void setActiveFormItemDurationTicks(int ticks) {
        this.activeFormItemDurationTicks = ticks;
    }

    public FormMasteries getBaseFormMasteries() {
        return this.formMasteries;
    }

    public FormMasteries getBaseStackFormMasteries() {
        return this.stackFormMasteries;
    }

    public void updateOozaruCache() {
    }

    public void copyFrom(Character other) {
        load(other.save());
    }

    public void saveAppearance(CompoundTag tag) {
        tag.m_128391_(save());
    }

    public FormMasteries getFormMasteries() {
        return this.formMasteries;
    }

    public FormMasteries getStackFormMasteries() {
        return this.stackFormMasteries;
    }

    public UsedForms getFormsUsedBefore() {
        return this.formsUsedBefore;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("Race", this.race);
        tag.m_128359_("Gender", this.gender);
        tag.m_128405_("BodyType", this.bodyType);
        tag.m_128405_("HairId", this.hairId);
        tag.m_128405_("EyesType", this.eyesType);
        tag.m_128405_("NoseType", this.noseType);
        tag.m_128405_("MouthType", this.mouthType);
        tag.m_128405_("TattooType", this.tattooType);
        tag.m_128359_("HairColor", this.hairColor);
        tag.m_128359_("BodyColor", this.bodyColor);
        tag.m_128359_("BodyColor2", this.bodyColor2);
        tag.m_128359_("BodyColor3", this.bodyColor3);
        tag.m_128359_("Eye1Color", this.eye1Color);
        tag.m_128359_("Eye2Color", this.eye2Color);
        tag.m_128359_("AuraColor", this.auraColor);
        tag.m_128359_("ActiveHeadBone", this.activeHeadBone);
        tag.m_128379_("HasSaiyanTail", this.hasSaiyanTail);
        tag.m_128379_("RenderHairBase", this.renderHairBase);
        tag.m_128359_("ActiveFormGroup", this.activeFormGroup);
        tag.m_128359_("ActiveForm", this.activeForm);
        tag.m_128359_("ActiveStackFormGroup", this.activeStackFormGroup);
        tag.m_128359_("ActiveStackForm", this.activeStackForm);
        tag.m_128359_("SelectedFormGroup", this.selectedFormGroup);
        tag.m_128359_("SelectedForm", this.selectedForm);
        tag.m_128359_("SelectedStackFormGroup", this.selectedStackFormGroup);
        tag.m_128359_("SelectedStackForm", this.selectedStackForm);
        tag.m_128379_("HasPreviousFormRecord", this.hasPreviousFormRecord);
        tag.m_128359_("PreviousFormGroup", this.previousFormGroup);
        tag.m_128359_("PreviousForm", this.previousForm);
        tag.m_128379_("HasPreviousStackFormRecord", this.hasPreviousStackFormRecord);
        tag.m_128359_("PreviousStackFormGroup", this.previousStackFormGroup);
        tag.m_128359_("PreviousStackForm", this.previousStackForm);
        for (Map.Entry<HairStyleSlot, CustomHair> hair : this.hairStyles.entrySet()) {
            tag.m_128365_("Hair" + hair.getKey().name(), hair.getValue().save());
        }
        tag.m_128365_("FormMasteries", this.formMasteries.save());
        tag.m_128365_("StackFormMasteries", this.stackFormMasteries.save());
        tag.m_128365_("FormsUsedBefore", this.formsUsedBefore.save());
        return tag;
    }

    public void load(CompoundTag tag) {
        loadAppearance(tag);
        this.formMasteries.load(tag.m_128469_("FormMasteries"));
        this.stackFormMasteries.load(tag.m_128469_("StackFormMasteries"));
        this.formsUsedBefore.load(tag.m_128469_("FormsUsedBefore"));
    }

    public void loadAppearance(CompoundTag tag) {
        if (tag.m_128441_("Race")) this.race = tag.m_128461_("Race");
        if (tag.m_128441_("Gender")) this.gender = tag.m_128461_("Gender");
        if (tag.m_128441_("BodyType")) this.bodyType = tag.m_128451_("BodyType");
        if (tag.m_128441_("HairId")) this.hairId = tag.m_128451_("HairId");
        if (tag.m_128441_("EyesType")) this.eyesType = tag.m_128451_("EyesType");
        if (tag.m_128441_("NoseType")) this.noseType = tag.m_128451_("NoseType");
        if (tag.m_128441_("MouthType")) this.mouthType = tag.m_128451_("MouthType");
        if (tag.m_128441_("TattooType")) this.tattooType = tag.m_128451_("TattooType");
        if (tag.m_128441_("HairColor")) this.hairColor = tag.m_128461_("HairColor");
        if (tag.m_128441_("BodyColor")) this.bodyColor = tag.m_128461_("BodyColor");
        if (tag.m_128441_("BodyColor2")) this.bodyColor2 = tag.m_128461_("BodyColor2");
        if (tag.m_128441_("BodyColor3")) this.bodyColor3 = tag.m_128461_("BodyColor3");
        if (tag.m_128441_("Eye1Color")) this.eye1Color = tag.m_128461_("Eye1Color");
        if (tag.m_128441_("Eye2Color")) this.eye2Color = tag.m_128461_("Eye2Color");
        if (tag.m_128441_("AuraColor")) this.auraColor = tag.m_128461_("AuraColor");
        if (tag.m_128441_("ActiveHeadBone")) this.activeHeadBone = tag.m_128461_("ActiveHeadBone");
        if (tag.m_128441_("HasSaiyanTail")) this.hasSaiyanTail = tag.m_128471_("HasSaiyanTail");
        if (tag.m_128441_("RenderHairBase")) this.renderHairBase = tag.m_128471_("RenderHairBase");
        if (tag.m_128441_("ActiveFormGroup")) this.activeFormGroup = tag.m_128461_("ActiveFormGroup");
        if (tag.m_128441_("ActiveForm")) this.activeForm = tag.m_128461_("ActiveForm");
        if (tag.m_128441_("ActiveStackFormGroup")) this.activeStackFormGroup = tag.m_128461_("ActiveStackFormGroup");
        if (tag.m_128441_("ActiveStackForm")) this.activeStackForm = tag.m_128461_("ActiveStackForm");
        if (tag.m_128441_("SelectedFormGroup")) this.selectedFormGroup = tag.m_128461_("SelectedFormGroup");
        if (tag.m_128441_("SelectedForm")) this.selectedForm = tag.m_128461_("SelectedForm");
        if (tag.m_128441_("SelectedStackFormGroup")) this.selectedStackFormGroup = tag.m_128461_("SelectedStackFormGroup");
        if (tag.m_128441_("SelectedStackForm")) this.selectedStackForm = tag.m_128461_("SelectedStackForm");
        if (tag.m_128441_("HasPreviousFormRecord")) this.hasPreviousFormRecord = tag.m_128471_("HasPreviousFormRecord");
        if (tag.m_128441_("PreviousFormGroup")) this.previousFormGroup = tag.m_128461_("PreviousFormGroup");
        if (tag.m_128441_("PreviousForm")) this.previousForm = tag.m_128461_("PreviousForm");
        if (tag.m_128441_("HasPreviousStackFormRecord")) this.hasPreviousStackFormRecord = tag.m_128471_("HasPreviousStackFormRecord");
        if (tag.m_128441_("PreviousStackFormGroup")) this.previousStackFormGroup = tag.m_128461_("PreviousStackFormGroup");
        if (tag.m_128441_("PreviousStackForm")) this.previousStackForm = tag.m_128461_("PreviousStackForm");
        for (HairStyleSlot slot : HairStyleSlot.values()) {
            if (!tag.m_128441_("Hair" + slot.name())) continue;
            CustomHair hair = new CustomHair();
            hair.load(tag.m_128469_("Hair" + slot.name()));
            this.hairStyles.put(slot, hair);
        }
    }
}
