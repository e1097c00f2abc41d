// Stand-in for the host mod's ki attack technique: kind, look, damage, speed, size, cost, timings and upgrade levels, saved to NBT
package com.dragonminez.common.stats.techniques;

import com.dragonminez.common.stats.StatsData;
import net.minecraft.nbt.CompoundTag;

public class KiAttackData extends TechniqueData {
    public enum KiType {
        BLAST, WAVE, LASER, GIANT_BALL, DISK, BARRIER, EXPLOSION
    }

    public enum Utility {
        DAMAGE, HEAL, BARRIER
    }

    public enum AffectedStat {
        STR, SKP, DEF, VIT, PWR, ENE
    }

    public enum SecondaryEffectType {
        NONE
    }

    private String animation = "";
    private int colorInterior = 0;
    private int colorExterior = 0;
    private int colorOutline = 0;
    private float damageMultiplier = 1.0F;
    private float speed = 1.0F;
    private float size = 1.0F;
    private int armorPenetration = 0;
    private double baseCost = 0.0D;
    private int castTime = 0;
    private int cooldown = 0;
    private int damageLevel = 0;
    private int castTimeLevel = 0;
    private int cooldownLevel = 0;
    private int speedLevel = 0;
    private int sizeLevel = 0;
    private int armorPenLevel = 0;
    private KiType kiType = KiType.BLAST;
    private Utility utility = Utility.DAMAGE;
    private double calculatedCost;

    public String getAnimation() {
        return this.animation;
    }

    public void setAnimation(String animation) {
        this.animation = animation;
    }

    public void setColorInterior(int colorInterior) {
        this.colorInterior = colorInterior;
    }

    public void setColorExterior(int colorExterior) {
        this.colorExterior = colorExterior;
    }

    public void setColorOutline(int colorOutline) {
        this.colorOutline = colorOutline;
    }

    public float getDamageMultiplier() {
        return this.damageMultiplier;
    }

    public void setDamageMultiplier(float damageMultiplier) {
        this.damageMultiplier = damageMultiplier;
    }

    public float getSpeed() {
        return this.speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public float getSize() {
        return this.size;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setArmorPenetration(int armorPenetration) {
        this.armorPenetration = armorPenetration;
    }

    public void setBaseCost(double baseCost) {
        this.baseCost = baseCost;
    }

    public int getCastTime() {
        return this.castTime;
    }

    public void setCastTime(int castTime) {
        this.castTime = castTime;
    }

    public int getCooldown() {
        return this.cooldown;
    }

    public void setCooldown(int cooldown) {
        this.cooldown = cooldown;
    }

    public int getDamageLevel() {
        return this.damageLevel;
    }

    public void setDamageLevel(int damageLevel) {
        this.damageLevel = damageLevel;
    }

    public int getCastTimeLevel() {
        return this.castTimeLevel;
    }

    public void setCastTimeLevel(int castTimeLevel) {
        this.castTimeLevel = castTimeLevel;
    }

    public int getCooldownLevel() {
        return this.cooldownLevel;
    }

    public void setCooldownLevel(int cooldownLevel) {
        this.cooldownLevel = cooldownLevel;
    }

    public int getSpeedLevel() {
        return this.speedLevel;
    }

    public void setSpeedLevel(int speedLevel) {
        this.speedLevel = speedLevel;
    }

    public int getSizeLevel() {
        return this.sizeLevel;
    }

    public void setSizeLevel(int sizeLevel) {
        this.sizeLevel = sizeLevel;
    }

    public int getArmorPenLevel() {
        return this.armorPenLevel;
    }

    public void setArmorPenLevel(int armorPenLevel) {
        this.armorPenLevel = armorPenLevel;
    }

    public KiType getKiType() {
        return this.kiType;
    }

    public void setKiType(KiType kiType) {
        this.kiType = kiType;
    }

    public void setUtility(Utility utility) {
        this.utility = utility;
    }

    public void calculateDerivedValues() {
        this.calculatedCost = this.baseCost * (1.0D + 0.1D * this.damageLevel + 0.05D * this.sizeLevel);
    }

    public double getCalculatedCost(StatsData stats) {
        return this.calculatedCost > 0.0D ? this.calculatedCost : this.baseCost;
    }

    @Override
    public String getTechClassType() {
        return "KI";
    }

    @Override
    public CompoundTag save() {
        CompoundTag tag = super.save();
        tag.m_128359_("Animation", this.animation);
        tag.m_128405_("ColorInterior", this.colorInterior);
        tag.m_128405_("ColorExterior", this.colorExterior);
        tag.m_128405_("ColorOutline", this.colorOutline);
        tag.m_128350_("DamageMultiplier", this.damageMultiplier);
        tag.m_128350_("Speed", this.speed);
        tag.m_128350_("Size", this.size);
        tag.m_128405_("ArmorPenetration", this.armorPenetration);
        tag.m_128347_("BaseCost", this.baseCost);
        tag.m_128405_("CastTime", this.castTime);
        tag.m_128405_("Cooldown", this.cooldown);
        tag.m_128405_("DamageLevel", this.damageLevel);
        tag.m_128405_("CastTimeLevel", this.castTimeLevel);
        tag.m_128405_("CooldownLevel", this.cooldownLevel);
        tag.m_128405_("SpeedLevel", this.speedLevel);
        tag.m_128405_("SizeLevel", this.sizeLevel);
        tag.m_128405_("ArmorPenLevel", this.armorPenLevel);
        tag.m_128359_("KiType", this.kiType.name());
        tag.m_128359_("Utility", this.utility.name());
        return tag;
    }

    @Override
    public void load(CompoundTag tag) {
        super.load(tag);
        if (tag.m_128441_("Animation")) this.animation = tag.m_128461_("Animation");
        if (tag.m_128441_("ColorInterior")) this.colorInterior = tag.m_128451_("ColorInterior");
        if (tag.m_128441_("ColorExterior")) this.colorExterior = tag.m_128451_("ColorExterior");
        if (tag.m_128441_("ColorOutline")) this.colorOutline = tag.m_128451_("ColorOutline");
        if (tag.m_128441_("DamageMultiplier")) this.damageMultiplier = tag.m_128457_("DamageMultiplier");
        if (tag.m_128441_("Speed")) this.speed = tag.m_128457_("Speed");
        if (tag.m_128441_("Size")) this.size = tag.m_128457_("Size");
        if (tag.m_128441_("ArmorPenetration")) this.armorPenetration = tag.m_128451_("ArmorPenetration");
        if (tag.m_128441_("BaseCost")) this.baseCost = tag.m_128459_("BaseCost");
        if (tag.m_128441_("CastTime")) this.castTime = tag.m_128451_("CastTime");
        if (tag.m_128441_("Cooldown")) this.cooldown = tag.m_128451_("Cooldown");
        if (tag.m_128441_("DamageLevel")) this.damageLevel = tag.m_128451_("DamageLevel");
        if (tag.m_128441_("CastTimeLevel")) this.castTimeLevel = tag.m_128451_("CastTimeLevel");
        if (tag.m_128441_("CooldownLevel")) this.cooldownLevel = tag.m_128451_("CooldownLevel");
        if (tag.m_128441_("SpeedLevel")) this.speedLevel = tag.m_128451_("SpeedLevel");
        if (tag.m_128441_("SizeLevel")) this.sizeLevel = tag.m_128451_("SizeLevel");
        if (tag.m_128441_("ArmorPenLevel")) this.armorPenLevel = tag.m_128451_("ArmorPenLevel");
        if (tag.m_128441_("KiType")) this.kiType = KiType.valueOf(tag.m_128461_("KiType"));
        if (tag.m_128441_("Utility")) this.utility = Utility.valueOf(tag.m_128461_("Utility"));
        calculateDerivedValues();
    }
}
