/*
 * Configures a mid-strength teal boss entirely in its constructor, with no behaviour of its own
 * beyond the stats, combos and skills set there.
 */
package com.dramenix.noeabosses.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public final class NoeaCellEntity extends NoeaBossEntity {

    public NoeaCellEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        setBattlePower(2_100_000_000);
        setAiTierById(2);
        setScaleVal(1.02F);
        setKiBlastDamage(95.0F);
        // Arguments in order: movement speed 0.38, attack speed 6.50, fly speed 0.56, ki blast
        // speed 1.90.
        configureMobility(0.38, 6.50, 0.56, 1.90F);
        setAllowedCombos(72, new ComboType[]{
                ComboType.BASIC,
                ComboType.AIR,
                ComboType.KI_CHARGE_ATTACK,
                ComboType.METEOR_COMBINATION,
                ComboType.RAPID_KICKS
        });
        // Each call gives the cooldown in ticks, then the target range; KI_SMALL repeats most
        // often at 32 ticks and KI_EXPLOSION least often at 335.
        addTealSkill(KiSkillType.KI_SMALL, 32, 1.10F);
        addTealSkill(KiSkillType.KAMEHAMEHA, 215, 1.65F);
        addTealSkill(KiSkillType.MAKANKOSAPPO, 180, 1.30F);
        addTealSkill(KiSkillType.KI_BARRIER, 280, 1.35F);
        addTealSkill(KiSkillType.KI_EXPLOSION, 335, 1.85F);
        addTealSkill(KiSkillType.KI_VOLLEY, 195, 1.35F);
        setEvade(true, 90);
        setWildSense(true, 120);
        setZanzoken(true, 88);
    }
}
