// Stand-in for the host mod's player resources: energy, stamina, poise, training points and alignment, saved to NBT
package com.dragonminez.common.stats.character;

import net.minecraft.nbt.CompoundTag;

public class Resources {
    private float currentEnergy = 0.0F;
    private float currentStamina = 0.0F;
    private float currentPoise = 0.0F;
    private int powerRelease = 0;
    private int releaseLimit = 100;
    private int alignment = 50;
    private int actionCharge = 0;
    private int pendingAttributePoints = 0;
    private double trainingPoints;

    public float getCurrentEnergy() {
        return this.currentEnergy;
    }

    public void setCurrentEnergy(float currentEnergy) {
        this.currentEnergy = currentEnergy;
    }

    public float getCurrentStamina() {
        return this.currentStamina;
    }

    public void setCurrentStamina(float currentStamina) {
        this.currentStamina = currentStamina;
    }

    public float getCurrentPoise() {
        return this.currentPoise;
    }

    public void setCurrentPoise(float currentPoise) {
        this.currentPoise = currentPoise;
    }

    public int getPowerRelease() {
        return this.powerRelease;
    }

    public void setPowerRelease(int powerRelease) {
        this.powerRelease = powerRelease;
    }

    public int getReleaseLimit() {
        return this.releaseLimit;
    }

    public int getAlignment() {
        return this.alignment;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public int getActionCharge() {
        return this.actionCharge;
    }

    public void setActionCharge(int actionCharge) {
        this.actionCharge = actionCharge;
    }

    public void setPendingAttributePoints(int pendingAttributePoints) {
        this.pendingAttributePoints = pendingAttributePoints;
    }

    public float getTrainingPoints() {
        return (float) this.trainingPoints;
    }

    public void setTrainingPoints(float points) {
        this.trainingPoints = points;
    }

    public double getTrainingPointsExact() {
        return this.trainingPoints;
    }

    public void setTrainingPointsExact(double points) {
        this.trainingPoints = points;
    }

    public void addTrainingPoints(float points) {
        this.trainingPoints += points;
    }

    public void addTrainingPoints(double points, boolean boosted, boolean notify) {
        this.trainingPoints += points;
    }

    public void addBoostedTrainingPoints(double points) {
        this.trainingPoints += points;
    }

    public void removeTrainingPoints(float points) {
        this.trainingPoints = Math.max(0.0D, this.trainingPoints - points);
    }

    public void addEnergy(float amount) {
        this.currentEnergy += amount;
    }

    public void removeEnergy(float amount) {
        this.currentEnergy = Math.max(0.0F, this.currentEnergy - amount);
    }

    public void removeStamina(float amount) {
        this.currentStamina = Math.max(0.0F, this.currentStamina - amount);
    }

    public void addAlignment(int amount) {
        this.alignment = Math.min(100, this.alignment + amount);
    }

    public void removeAlignment(int amount) {
        this.alignment = Math.max(0, this.alignment - amount);
    }

    public void addPendingAttributePoints(int amount) {
        this.pendingAttributePoints += amount;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128350_("CurrentEnergy", this.currentEnergy);
        tag.m_128350_("CurrentStamina", this.currentStamina);
        tag.m_128350_("CurrentPoise", this.currentPoise);
        tag.m_128405_("PowerRelease", this.powerRelease);
        tag.m_128405_("ReleaseLimit", this.releaseLimit);
        tag.m_128405_("Alignment", this.alignment);
        tag.m_128405_("ActionCharge", this.actionCharge);
        tag.m_128405_("PendingAttributePoints", this.pendingAttributePoints);
        tag.m_128347_("TrainingPoints", this.trainingPoints);
        return tag;
    }

    public void load(CompoundTag tag) {
        if (tag.m_128441_("CurrentEnergy")) this.currentEnergy = tag.m_128457_("CurrentEnergy");
        if (tag.m_128441_("CurrentStamina")) this.currentStamina = tag.m_128457_("CurrentStamina");
        if (tag.m_128441_("CurrentPoise")) this.currentPoise = tag.m_128457_("CurrentPoise");
        if (tag.m_128441_("PowerRelease")) this.powerRelease = tag.m_128451_("PowerRelease");
        if (tag.m_128441_("ReleaseLimit")) this.releaseLimit = tag.m_128451_("ReleaseLimit");
        if (tag.m_128441_("Alignment")) this.alignment = tag.m_128451_("Alignment");
        if (tag.m_128441_("ActionCharge")) this.actionCharge = tag.m_128451_("ActionCharge");
        if (tag.m_128441_("PendingAttributePoints")) this.pendingAttributePoints = tag.m_128451_("PendingAttributePoints");
        this.trainingPoints = tag.m_128459_("TrainingPoints");
    }
}
