// Stand-in for the host mod's damage types: whether a damage source is a strike technique's
package com.dragonminez.common.init;

import net.minecraft.world.damagesource.DamageSource;

public class MainDamageTypes {
    public static boolean isStrikeAttackDamage(DamageSource source) {
        return source instanceof DMZDamageSource && source.m_19385_().startsWith("strike");
    }
}
