// Stand-in for the host mod's attribute stats: strength, strike power, resistance, vitality, ki power and energy, saved to NBT
package com.dragonminez.common.stats.character;

import net.minecraft.nbt.CompoundTag;

public class Stats {
    private int strength = 5;
    private int strikePower = 5;
    private int resistance = 5;
    private int vitality = 5;
    private int kiPower = 5;
    private int energy = 5;

    public int getStrength() {
        return this.strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public int getStrikePower() {
        return this.strikePower;
    }

    public void setStrikePower(int strikePower) {
        this.strikePower = strikePower;
    }

    public int getResistance() {
        return this.resistance;
    }

    public void setResistance(int resistance) {
        this.resistance = resistance;
    }

    public int getVitality() {
        return this.vitality;
    }

    public void setVitality(int vitality) {
        this.vitality = vitality;
    }

    public int getKiPower() {
        return this.kiPower;
    }

    public void setKiPower(int kiPower) {
        this.kiPower = kiPower;
    }

    public int getEnergy() {
        return this.energy;
    }

    public void setEnergy(int energy) {
        this.energy = energy;
    }


    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Strength", this.strength);
        tag.m_128405_("StrikePower", this.strikePower);
        tag.m_128405_("Resistance", this.resistance);
        tag.m_128405_("Vitality", this.vitality);
        tag.m_128405_("KiPower", this.kiPower);
        tag.m_128405_("Energy", this.energy);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.m_128441_("Strength")) this.strength = tag.m_128451_("Strength");
        if (tag.m_128441_("StrikePower")) this.strikePower = tag.m_128451_("StrikePower");
        if (tag.m_128441_("Resistance")) this.resistance = tag.m_128451_("Resistance");
        if (tag.m_128441_("Vitality")) this.vitality = tag.m_128451_("Vitality");
        if (tag.m_128441_("KiPower")) this.kiPower = tag.m_128451_("KiPower");
        if (tag.m_128441_("Energy")) this.energy = tag.m_128451_("Energy");
    }
}
