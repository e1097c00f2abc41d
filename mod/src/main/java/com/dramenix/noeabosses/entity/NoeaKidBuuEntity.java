/*
 * Defines a boss that starts in a fixed base form and switches once, permanently, into a stronger
 * awakened form. The constructor applies the base stats. Awakening happens in two ways: when a
 * damage call would take m_21223_() to zero or below, or when m_21223_() falls to half of
 * m_21233_() during m_8119_. awakenBeast then overwrites mobility, dodge chances, skills, colours
 * and four attributes, and a countdown later clears the transformation visuals. The awakened flag
 * is the only form state written to the tag, and loading replays awakenBeast to rebuild everything
 * else.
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
     * Colour triple shared by the aura and every awakened skill; the border value also serves as
     * the lightning colour.
     */
    private static final int BEAST_MAIN = 0xFF4FA8;
    private static final int BEAST_BORDER = 0xFFE0F2;
    private static final int BEAST_OUTLINE = 0x9A164F;

    /**
     * Guards awakenBeast so the transformation runs at most once per entity; it is the only form
     * value saved to the tag.
     */
    private boolean beastAwakened;
    /**
     * Counts down in m_8119_; when it reaches zero, the transforming and ki-charge flags set on
     * awakening are cleared. Zero means no countdown is running.
     */
    private int beastVisualTicks;

    public NoeaKidBuuEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        configureBaseForm();
    }

    private void configureBaseForm() {
        setBattlePower(2_147_000_000);
        setAiTierById(2);
        setScaleVal(1.08F);
        setKiBlastDamage(155F);
        configureMobility(0.45D, 8D, 0.68D, 2.25F);
        setAllowedCombos(48, new DBSagasEntity.ComboType[]{DBSagasEntity.ComboType.BASIC, DBSagasEntity.ComboType.AIR,
                DBSagasEntity.ComboType.KI_CHARGE_ATTACK, DBSagasEntity.ComboType.METEOR_COMBINATION,
                DBSagasEntity.ComboType.RAPID_KICKS});
        addTealSkill(DBSagasEntity.KiSkillType.KI_SMALL, 22, 1.25F);
        addTealSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 150, 2.15F);
        addTealSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 135, 1.55F);
        addTealSkill(DBSagasEntity.KiSkillType.KI_AIR_VOLLEY, 185, 1.85F);
        addTealSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 255, 2.4F);
        addTealSkill(DBSagasEntity.KiSkillType.BIG_BANG, 420, 4.2F);
        setEvade(true, 58);
        setWildSense(true, 72);
        setZanzoken(1, 55);
    }

    /**
     * Returns at once if already awakened, so repeated calls from damage, m_8119_ and loading do
     * nothing. It ends with m_21153_(m_21233_()) after the attribute boosts, so the new form
     * starts at whatever m_21233_() returns after those boosts.
     */
    private void awakenBeast() {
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
        setScaleVal(1.22F);
        setKiBlastDamage(25_000_000F);
        configureMobility(0.62D, 14D, 1.05D, 5.25F);
        setEvade(true, 6);
        setWildSense(true, 8);
        setZanzoken(1, 5);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_SMALL, 4, 2.4F,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_VOLLEY, 16, 3.4F,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_AIR_VOLLEY, 20, 4F,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(DBSagasEntity.KiSkillType.GENERIC_KI_WAVE, 28, 7F,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(DBSagasEntity.KiSkillType.KI_EXPLOSION, 42, 9F,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        addColoredSkill(DBSagasEntity.KiSkillType.BIG_BANG, 56, 13F,
                BEAST_MAIN, BEAST_BORDER, BEAST_OUTLINE);
        boostAttribute(Attributes.f_22276_, 52_000D);
        boostAttribute(Attributes.f_22281_, 2048D);
        boostAttribute(Attributes.f_22279_, 0.62D);
        boostAttribute(Attributes.f_22283_, 14D);
        m_21153_(m_21233_());
    }

    /**
     * Does nothing when m_21051_ returns null for the attribute, so a missing attribute is skipped
     * rather than failing.
     */
    private void boostAttribute(Attribute attribute, double value) {
        AttributeInstance instance = m_21051_(attribute);
        if (instance != null) instance.m_22100_(value);
    }

    /**
     * Intercepts only the first lethal hit. With m_21223_() at 300 and an incoming 300, the hit is
     * absorbed, m_21153_ gets a quarter of m_21233_() (at least 1), and awakenBeast then makes its
     * own m_21153_ call. True is returned without passing the hit to the parent. After awakening,
     * every hit goes to the parent.
     */
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // A lethal hit before awakening triggers the beast form instead of killing.
        if (!beastAwakened && amount > 0F && amount >= m_21223_()) {
            m_21153_(Math.max(1F, m_21233_() * 0.25F));
            awakenBeast();
            return true;
        }
        return super.m_6469_(source, amount);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Everything below runs only when m_9236_().f_46443_ is false.
        if (m_9236_().f_46443_) return;
        // Half-health trigger: with m_21233_() at 1000, any value of 500 or less awakens.
        if (!beastAwakened && m_21223_() <= m_21233_() * 0.5F) awakenBeast();
        // The pre-decrement fires the cleanup exactly once, on the call that moves the count from
        // 1 to 0.
        if (beastVisualTicks > 0 && --beastVisualTicks == 0) {
            setTransforming(false);
            setKiCharge(false);
        }
        // Awakened regeneration: 25 via m_5634_ whenever f_19797_ is a multiple of 10 and
        // m_21223_() is below m_21233_().
        if (beastAwakened && f_19797_ % 10 == 0 && m_21223_() < m_21233_()) {
            m_5634_(25F);
        }
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128379_("NoeaBeastAwakened", beastAwakened);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        // Replays awakenBeast instead of restoring each value, so an awakened entity reloads with
        // a fresh 80-count visual; the loaded health is put back after the replay.
        super.m_7378_(tag);
        if (tag.m_128471_("NoeaBeastAwakened")) {
            float health = m_21223_();
            awakenBeast();
            m_21153_(health);
        }
    }
}
