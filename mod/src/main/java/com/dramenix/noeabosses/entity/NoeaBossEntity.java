/*
 * Shared base for the addon's bosses: the constructor gives every subclass flight, a "god" aura
 * and the teal colour triple, with transformation turned off. Subclasses then tune their stats and
 * skills through the protected helpers. The model name returned by getGeckolibModelName defaults
 * to "noea" and changes only through setAddonModelName.
 */
package com.dramenix.noeabosses.entity;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public abstract class NoeaBossEntity extends DBSagasEntity {
    protected static final int TEAL_MAIN = 0x43E6C3;
    protected static final int TEAL_BORDER = 0xB8FFF1;
    protected static final int TEAL_OUTLINE = 0x147A68;

    private String addonModelName = "noea";

    protected NoeaBossEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setCanFly(true);
        setDBZStyle(0);
        setAuraType("god");
        setAuraColor(TEAL_MAIN);
        setSkillColors(TEAL_MAIN, TEAL_BORDER, TEAL_OUTLINE);
        setTextureVariant(0);
        setTransformationDisabled(true);
    }

    protected final void setAddonModelName(String name) {
        // Null or empty names fall back to "noea", so getGeckolibModelName never returns null or
        // an empty string.
        this.addonModelName = name == null || name.isEmpty() ? "noea" : name;
    }

    /**
     * Groups the four speed setters so a subclass sets its whole mobility profile in one call.
     */
    protected final void configureMobility(double movementSpeed, double attackSpeed, double flySpeed, float kiBlastSpeed) {
        setDefaultMovementSpeed(movementSpeed);
        setDefaultAttackSpeed(attackSpeed);
        setFlySpeed(flySpeed);
        setKiBlastSpeed(kiBlastSpeed);
    }

    /**
     * Same as addColoredSkill, with the teal main, border and outline colours filled in.
     */
    protected final void addTealSkill(KiSkillType skillType, int cooldownTicks, float targetRange) {
        addKiSkill(skillType, cooldownTicks, targetRange, TEAL_MAIN, TEAL_BORDER, TEAL_OUTLINE);
    }

    protected final void addColoredSkill(KiSkillType skillType, int cooldownTicks, float targetRange, int main, int border, int outline) {
        addKiSkill(skillType, cooldownTicks, targetRange, main, border, outline);
    }

    @Override
    public String getGeckolibModelName() {
        return this.addonModelName;
    }
}
