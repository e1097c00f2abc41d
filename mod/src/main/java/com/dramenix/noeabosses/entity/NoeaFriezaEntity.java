/*
 * Sets a fixed boss profile entirely in the constructor: battle power, AI tier, scale, ki blast
 * damage, mobility, allowed combos, five ki skills and three defensive abilities.
 */
package com.dramenix.noeabosses.entity;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class NoeaFriezaEntity extends NoeaBossEntity {
    public NoeaFriezaEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Nothing here is saved, clamped or reconfigurable afterwards; every value is a constant
        // applied once at construction.
        setBattlePower(120_000_000);
        setAiTierById(1);
        setScaleVal(0.98f);
        setKiBlastDamage(55.0f);
        configureMobility(0.32, 5.0, 0.48, 1.55f);
        setAllowedCombos(95, DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR,
                DBSagasEntity.ComboType.KI_CHARGE_ATTACK);
        addTealSkill(DBSagasEntity.KiSkillType.KI_SMALL, 42, 1.0f);
        addTealSkill(DBSagasEntity.KiSkillType.KI_LASER, 115, 1.0f);
        addTealSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 245, 1.45f);
        addTealSkill(DBSagasEntity.KiSkillType.KIENZAN, 185, 1.35f);
        addTealSkill(DBSagasEntity.KiSkillType.DEATH_BALL, 390, 2.2f);
        setEvade(true, 135);
        setWildSense(true, 190);
        setZanzoken(true, 150);
    }
}
