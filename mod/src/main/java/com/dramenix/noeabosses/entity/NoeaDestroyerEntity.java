/*
 * A two-phase boss that starts with the stats from configureDestroyer. On the server, the first
 * m_8119_ call that finds health at or below 75% of maximum switches it, once, into a stronger
 * beast form with magenta colours, boosted attributes and full health. Incoming damage is replaced
 * by a fixed amount per hit. Every 20 ticks it regenerates part of its missing health, at a higher
 * cap once awakened. Only the beast flag is saved; loading it re-runs awakenBeast and then
 * restores the saved health.
 */
package com.dramenix.noeabosses.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class NoeaDestroyerEntity extends NoeaBossEntity {
    private static final int BEAST_MAIN = 0xE93BFF;
    private static final int BEAST_BORDER = 0xFFFFFF;
    private static final int BEAST_OUTLINE = 0x5C0B75;

    /**
     * Set once by awakenBeast and never cleared; it selects the damage value and the regeneration
     * cap, and it stops a second awakening.
     */
    private boolean beastAwakened;
    /**
     * Counts down from 100 after awakening; reaching zero turns the transforming and ki-charge
     * visuals off.
     */
    private int beastVisualTicks;

    public NoeaDestroyerEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        configureDestroyer();
    }

    private void configureDestroyer() {
        setBattlePower(Integer.MAX_VALUE);
        setAiTierById(2);
        setScaleVal(1.16F);
        setKiBlastDamage(50_000_000.0F);
        configureMobility(0.58, 12.00, 0.95, 4.60F);
        setAllowedCombos(16, new ComboType[]{
                ComboType.BASIC,
                ComboType.AIR,
                ComboType.KI_CHARGE_ATTACK,
                ComboType.METEOR_COMBINATION,
                ComboType.RAPID_KICKS
        });
        addTealSkill(KiSkillType.KI_SMALL, 5, 2.20F);
        addTealSkill(KiSkillType.KI_LASER, 18, 3.20F);
        addTealSkill(KiSkillType.GENERIC_KI_WAVE, 35, 6.50F);
        addTealSkill(KiSkillType.KI_VOLLEY, 22, 3.25F);
        addTealSkill(KiSkillType.KI_AIR_VOLLEY, 28, 3.75F);
        addTealSkill(KiSkillType.KI_BARRIER, 45, 4.20F);
        addTealSkill(KiSkillType.KI_EXPLOSION, 55, 8.50F);
        addTealSkill(KiSkillType.BIG_BANG, 75, 12.00F);
        addTealSkill(KiSkillType.DEATH_BALL, 95, 14.00F);
        setEvade(true, 8);
        setWildSense(true, 10);
        setZanzoken(true, 7);
    }

    private void awakenBeast() {
        // This guard makes later calls, from m_8119_ or from loading, do nothing after the first.
        if (beastAwakened) return;
        beastAwakened = true;
        beastVisualTicks = 5 * 20;
        setTransforming(true);
        setKiCharge(true);
        setAuraType("god");
        setAuraColor(BEAST_MAIN);
        setSkillColors(BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        setLightning(true);
        setLightningColor(BEAST_BORDER);
        setBattlePower(Integer.MAX_VALUE);
        setAiTierById(2);
        setScaleVal(1.30F);
        setKiBlastDamage(500_000_000.0F);
        configureMobility(0.74, 18.0, 1.30, 7.00F);
        setEvade(true, 2);
        setWildSense(true, 3);
        setZanzoken(true, 2);
        // The beast skills have shorter cooldowns and larger ranges than those in
        // configureDestroyer, e.g. DEATH_BALL goes from 95 ticks and 14.0 to 26 ticks and 24.0.
        addColoredSkill(KiSkillType.KI_SMALL, 2, 3.40F, BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(KiSkillType.KI_LASER, 6, 5.00F, BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(KiSkillType.KI_VOLLEY, 8, 5.00F, BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(KiSkillType.KI_AIR_VOLLEY, 10, 6.00F, BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(KiSkillType.GENERIC_KI_WAVE, 12, 11.00F, BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(KiSkillType.KI_BARRIER, 16, 8.00F, BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(KiSkillType.KI_EXPLOSION, 18, 15.00F, BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(KiSkillType.BIG_BANG, 22, 20.00F, BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(KiSkillType.DEATH_BALL, 26, 24.00F, BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        // Each boost goes through boostAttribute, which sets the value only when the entity has
        // that attribute.
        boostAttribute(Attributes.f_22276_, 250_000.0);
        boostAttribute(Attributes.f_22281_, 2048.0);
        boostAttribute(Attributes.f_22279_, 0.74);
        boostAttribute(Attributes.f_22283_, 18.0);
        // Health is set to the maximum after the attribute changes, so the beast form starts at
        // full health.
        m_21153_(m_21233_());
    }

    /**
     * Passes the amount to m_22100_ on the entity's instance of the attribute, and does nothing
     * when m_21051_ finds none.
     */
    private void boostAttribute(Attribute attribute, double amount) {
        AttributeInstance instance = m_21051_(attribute);
        if (instance != null) instance.m_22100_(amount);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Zero, negative and NaN amounts are refused, because !(amount > 0) is also true for NaN.
        if (!(amount > 0.0F)) return false;
        // Every hit deals a fixed amount, far less once the beast form is awake
        float damage = beastAwakened ? 0.05F : 16.0F;
        // The original amount is ignored: a hit of 1,000,000 reaches the parent as 16 before
        // awakening and 0.05 after.
        return super.m_6469_(source, damage);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (m_9236_().f_46443_) return;
        // The 75% check runs only until awakening; e.g. with a maximum of 1000 it fires at 750 or
        // less.
        if (!beastAwakened && m_21223_() <= m_21233_() * 0.75F) awakenBeast();
        // The pre-decrement means the visuals stop on the 100th call after awakening, and only on
        // the call that reaches zero.
        if (beastVisualTicks > 0 && --beastVisualTicks == 0) {
            setTransforming(false);
            setKiCharge(false);
        }
        // Regeneration runs on every 20th tick and never overshoots the maximum. With 100 missing,
        // it heals 4 before awakening and the full 100 after, since the cap is then 250.
        if (f_19797_ % 20 == 0) {
            float missing = m_21233_() - m_21223_();
            if (missing > 0.0F) m_5634_(Math.min(missing, beastAwakened ? 250.0F : 4.0F));
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only the flag is written, not beastVisualTicks, so a reloaded beast replays the
        // transform visuals.
        tag.m_128379_("NoeaDestroyerBeast", beastAwakened);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128471_("NoeaDestroyerBeast")) {
            // awakenBeast refills health to the maximum, so the health read by super.m_7378_ is
            // kept here and put back afterwards.
            float savedHealth = m_21223_();
            awakenBeast();
            m_21153_(savedHealth);
        }
    }
}
