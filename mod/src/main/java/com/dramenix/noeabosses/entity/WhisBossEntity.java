/*
 * Defines a boss on NoeaBossEntity whose constructor fixes its model, aura, colours, stats, combos
 * and ki skills, and whose two overrides change how m_6469_ amounts are passed on and add healing
 * during m_8119_. The three colour constants are reused for the aura and for every skill, so all
 * of them share one set of three colours.
 */
package com.dramenix.noeabosses.entity;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * Whis boss: every positive hit only lands as a fixed tiny chip, and he regenerates
 * 500 health every 10 ticks while damaged.
 */
public final class WhisBossEntity extends NoeaBossEntity {
    private static final int BLUE = 0x8DEAFF;
    private static final int LIGHT = 0xFFFFFF;
    private static final int DARK = 0x217F9E;

    /**
     * All settings are applied in the constructor, so every instance starts with the same
     * configuration.
     */
    public WhisBossEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setAddonModelName("whis_custom");
        setAuraType("god");
        setAuraColor(BLUE);
        setSkillColors(BLUE, LIGHT, DARK);
        // Integer.MAX_VALUE is the largest int, so no other int battle power can be higher.
        setBattlePower(Integer.MAX_VALUE);
        setAiTierById(2);
        setScaleVal(1.18F);
        setKiBlastDamage(750_000_000F);
        configureMobility(0.78D, 20.0D, 1.45D, 8.0F);
        setAllowedCombos(5, DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR,
                DBSagasEntity.ComboType.KI_CHARGE_ATTACK, DBSagasEntity.ComboType.METEOR_COMBINATION,
                DBSagasEntity.ComboType.RAPID_KICKS);
        // Each skill gets the same three colours as setSkillColors. The int and float arguments
        // rise together down the list, from 2 and 2.6 up to 16 and 14.0.
        addColoredSkill(DBSagasEntity.KiSkillType.KI_SMALL, 2, 2.6F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_LASER, 5, 4.0F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 7, 4.2F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_AIR_VOLLEY, 8, 5.0F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 10, 9.0F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_BARRIER, 12, 8.0F, BLUE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 16, 14.0F, BLUE, LIGHT, DARK);
        setEvade(true, 1);
        setWildSense(true, 1);
        setZanzoken(1, 1);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // The negated comparison also rejects NaN, since NaN fails every comparison, along with
        // zero and negative amounts, and none of them reach super. Example: amounts of 1 and 1e9
        // both reach super as 0.02.
        if (!(amount > 0.0F)) {
            return false;
        }
        // Any positive hit is replaced by a fixed tiny chip.
        return super.m_6469_(source, 0.02F);
    }

    @Override
    public void m_8119_() {
        // super runs first, so the base logic finishes before the extra check below.
        super.m_8119_();
        // Server-side regeneration every 10 ticks while below max health.
        if (!m_9236_().f_46443_ && f_19797_ % 10 == 0 && m_21223_() < m_21233_()) {
            // The check passes only when f_19797_ is a multiple of 10, so 500 is added at most
            // once every 10 ticks, for example at counts 10, 20 and 30, and only while m_21223_()
            // is below m_21233_().
            m_5634_(500.0F);
        }
    }
}
