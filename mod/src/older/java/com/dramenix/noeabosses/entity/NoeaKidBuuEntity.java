/*
 * Defines a boss that fights in a base form and switches once, permanently, to a stronger beast
 * form. The constructor applies the base stats. awakenBeast applies the beast form and is reached
 * in three ways: from the damage override when a hit would be lethal, from the server tick when
 * health drops to half, or from loading a save that has the beast flag set. The beastVisualTicks
 * countdown, ticked on the server, switches the transformation and ki-charge effects back off 80
 * ticks after the switch. Only the awakened flag is written to NBT, and loading reapplies the form
 * from scratch.
 */
package com.dramenix.noeabosses.entity;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class NoeaKidBuuEntity extends NoeaBossEntity {
    /**
     * Packed RGB colours shared by the aura, the skill colours and the lightning of the beast
     * form.
     */
    private static final int BEAST_MAIN = 0xFF4FA8;
    private static final int BEAST_BORDER = 0xFFE0F2;
    private static final int BEAST_OUTLINE = 0x9A164F;
    private boolean beastAwakened;
    private int beastVisualTicks;

    public NoeaKidBuuEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        configureBaseForm();
    }

    private void configureBaseForm() {
        setBattlePower(2_147_000_000);
        setAiTierById(2);
        setScaleVal(1.08f);
        setKiBlastDamage(155.0f);
        configureMobility(0.45, 8.0, 0.68, 2.25f);
        setAllowedCombos(48, DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR,
                DBSagasEntity.ComboType.KI_CHARGE_ATTACK, DBSagasEntity.ComboType.METEOR_COMBINATION,
                DBSagasEntity.ComboType.RAPID_KICKS);
        addTealSkill(DBSagasEntity.KiSkillType.KI_SMALL, 22, 1.25f);
        addTealSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 150, 2.15f);
        addTealSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 135, 1.55f);
        addTealSkill(DBSagasEntity.KiSkillType.KI_AIR_VOLLEY, 185, 1.85f);
        addTealSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 255, 2.4f);
        addTealSkill(DBSagasEntity.KiSkillType.BIG_BANG, 420, 4.2f);
        setEvade(true, 58);
        setWildSense(true, 72);
        setZanzoken(true, 55);
    }

    private void awakenBeast() {
        // The guard makes repeated calls harmless, which matters because the damage, tick and load
        // paths can all reach this method.
        if (beastAwakened) return;
        beastAwakened = true;
        beastVisualTicks = 80;
        setTransforming(true);
        setKiCharge(true);
        setAuraType("god");
        setAuraColor(BEAST_MAIN);
        setSkillColors(BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        setLightning(true);
        setLightningColor(BEAST_BORDER);
        setBattlePower(Integer.MAX_VALUE);
        setAiTierById(2);
        setScaleVal(1.22f);
        setKiBlastDamage(25_000_000.0f);
        configureMobility(0.62, 14.0, 1.05, 5.25f);
        setEvade(true, 6);
        setWildSense(true, 8);
        setZanzoken(true, 5);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_SMALL, 4, 2.4f,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 16, 3.4f,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_AIR_VOLLEY, 20, 4.0f,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 28, 7.0f,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 42, 9.0f,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(DBSagasEntity.KiSkillType.BIG_BANG, 56, 13.0f,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        boostAttribute(Attributes.f_22276_, 52_000.0);
        boostAttribute(Attributes.f_22281_, 2048.0);
        boostAttribute(Attributes.f_22279_, 0.62);
        boostAttribute(Attributes.f_22283_, 14.0);
        // Runs last so that health is set to the m_21233_ value after the attribute boosts above
        // have been applied.
        this.m_21153_(this.m_21233_());
    }

    private void boostAttribute(Attribute attribute,
                                double value) {
        AttributeInstance instance = this.m_21051_(attribute);
        // Attributes the entity does not have are skipped silently.
        if (instance != null) instance.m_22100_(value);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A lethal hit before awakening triggers the beast form instead of killing.
        if (!beastAwakened && amount > 0.0f && amount >= this.m_21223_()) {
            this.m_21153_(Math.max(1.0f, this.m_21233_() * 0.25f));
            awakenBeast();
            return true;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // When the level's f_46443_ flag is set, only the parent tick runs.
        if (this.m_9236_().f_46443_) return;
        if (!beastAwakened && this.m_21223_() <= this.m_21233_() * 0.5f) awakenBeast();
        // The countdown decrements only while it is positive, so the effects are switched off
        // exactly once, 80 ticks after awakening.
        if (beastVisualTicks > 0 && --beastVisualTicks == 0) {
            setTransforming(false);
            setKiCharge(false);
        }
        // Heals 25 every tenth tick while below maximum, which adds up to 500 over 200 ticks.
        if (beastAwakened && this.f_19797_ % 10 == 0 && this.m_21223_() < this.m_21233_()) {
            this.m_5634_(25.0f);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("NoeaBeastAwakened", beastAwakened);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128471_("NoeaBeastAwakened")) {
            // awakenBeast would reset health to the value from m_21233_ and start the 80-tick
            // effects, so the saved health is captured first and restored afterwards, and the
            // effects are cleared at once.
            float savedHealth = this.m_21223_();
            awakenBeast();
            beastVisualTicks = 0;
            setTransforming(false);
            setKiCharge(false);
            this.m_21153_(savedHealth);
        }
    }
}
