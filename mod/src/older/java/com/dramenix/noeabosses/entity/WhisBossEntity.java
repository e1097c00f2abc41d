/*
 * Sets up a boss with fixed stats, blue skill colours and seven coloured ki skills. Any positive
 * hit is cut to 0.02 before the superclass handles it. Every tenth tick, while f_46443_ is false
 * and m_21223_ is below m_21233_, it calls m_5634_ with 500.
 */
package com.dramenix.noeabosses.entity;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class WhisBossEntity extends NoeaBossEntity {
    private static final int BLUE = 0x8DEAFF;
    private static final int LIGHT = 0xFFFFFF;
    private static final int DARK = 0x217F9E;

    public WhisBossEntity(EntityType<? extends Monster> entityType, Level level) {
        super(entityType, level);
        setAddonModelName("whis_custom");
        setAuraType("god");
        setAuraColor(BLUE);
        setSkillColors(BLUE, LIGHT, DARK);
        setBattlePower(Integer.MAX_VALUE);
        setAiTierById(2);
        setScaleVal(1.18F);
        setKiBlastDamage(750_000_000.0F);
        configureMobility(0.78D, 20.0D, 1.45D, 8.0F);
        setAllowedCombos(5, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC,
            DBSagasEntity.ComboType.AIR,
            DBSagasEntity.ComboType.KI_CHARGE_ATTACK,
            DBSagasEntity.ComboType.METEOR_COMBINATION,
            DBSagasEntity.ComboType.RAPID_KICKS});
        addColoredSkill(DBSagasEntity.KiSkillType.KI_SMALL, 2, 2.6F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_LASER, 5, 4.0F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 7, 4.2F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_AIR_VOLLEY, 8, 5.0F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 10, 9.0F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_BARRIER, 12, 8.0F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 16, 14.0F, BLUE, LIGHT, DARK);
        setEvade(true, 1);
        setWildSense(true, 1);
        setZanzoken(true, 1);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The negated comparison also rejects NaN; any positive amount, e.g. 1,000,000, reaches
        // the superclass as 0.02.
        if (!(amount > 0.0F)) return false;
        return super.m_6469_(source, 0.02F);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The f_19797_ % 10 check limits the call to one tick in ten, and no call is made once
        // m_21223_ reaches m_21233_.
        if (!m_9236_().f_46443_ && this.f_19797_ % 10 == 0 && m_21223_() < m_21233_()) {
            m_5634_(500.0F);
        }
    }
}
