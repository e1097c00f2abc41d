/*
 * Configures a boss entirely through NoeaBossEntity setters in its constructor. It sets a model, a
 * god aura, a purple colour scheme, the largest int battle power, an AI tier, scale, ki blast
 * damage, mobility, five combo types and seven coloured ki skills, and enables evade, wild sense
 * and zanzoken. It also caps every incoming hit at 1 damage.
 */
package com.dramenix.noeabosses.entity;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class BeerusBossEntity extends NoeaBossEntity {
    /**
     * Colours in 0xRRGGBB form, reused for the aura, the skill colours and every skill, with
     * PURPLE as the main tone.
     */
    private static final int PURPLE = 0xA766FF;
    private static final int LIGHT = 0xF4DEFF;
    private static final int DARK = 0x4B176A;

    public BeerusBossEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setAddonModelName("beerus_custom");
        setAuraType("god");
        setAuraColor(PURPLE);
        setSkillColors(PURPLE, LIGHT, DARK);
        // Integer.MAX_VALUE is the highest value an int battle power can hold.
        setBattlePower(Integer.MAX_VALUE);
        setAiTierById(2);
        setScaleVal(1.08F);
        setKiBlastDamage(220_000_000.0F);
        configureMobility(0.66D, 16.0D, 1.18D, 6.2F);
        setAllowedCombos(8, new DBSagasEntity.ComboType[] { DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR, DBSagasEntity.ComboType.KI_CHARGE_ATTACK, DBSagasEntity.ComboType.METEOR_COMBINATION, DBSagasEntity.ComboType.RAPID_KICKS });
        addColoredSkill(DBSagasEntity.KiSkillType.KI_SMALL, 3, 2.8F, PURPLE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_LASER, 8, 4.2F, PURPLE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 10, 4.0F, PURPLE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 14, 8.0F, PURPLE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_BARRIER, 18, 6.0F, PURPLE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 22, 12.0F, PURPLE, LIGHT, DARK);
        addColoredSkill(DBSagasEntity.KiSkillType.DEATH_BALL, 28, 18.0F, PURPLE, LIGHT, DARK);
        setEvade(true, 3);
        setWildSense(true, 4);
        setZanzoken(true, 3);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Written as !(amount > 0) so that NaN is refused along with zero and negative amounts;
        // all of these return false without reaching super.
        if (!(amount > 0.0F)) return false;
        // Any positive amount is cut to at most 1: a 5000 hit deals 1, while a 0.4 hit stays 0.4.
        return super.m_6469_(source, Math.min(amount, 1.0F));
    }
}
