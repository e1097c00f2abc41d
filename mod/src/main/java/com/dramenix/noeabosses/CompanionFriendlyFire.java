/*
 * Decides from a damage source whether a companion is behind a hit, and blocks it when the victim
 * is that companion's owner or any companion. protectedFrom holds the test. Two highest-priority
 * listeners apply it at both the attack and hurt stages.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.WaifuCompanionEntity;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Cancels damage a companion, directly or through its projectiles, deals to its owner or to other companions. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class CompanionFriendlyFire {
    private CompanionFriendlyFire() {}

    /**
     * If the source's m_7639_ entity is a companion, that entity is used. Otherwise, when m_7640_
     * is a Projectile, the projectile's m_19749_ entity is used, and failing both the m_7639_
     * entity is kept. A companion striking another companion is always protected, whatever the
     * owners.
     */
    public static boolean protectedFrom(Entity victim, DamageSource source) {
        Entity immediate = source.m_7639_();
        Entity owner = immediate instanceof WaifuCompanionEntity ? immediate
                : source.m_7640_() instanceof Projectile shot ? shot.m_19749_() : immediate;
        return owner instanceof WaifuCompanionEntity companion
                && (companion.isOwnedBy(victim.m_20148_()) || victim instanceof WaifuCompanionEntity);
    }

    /**
     * Highest priority lets the cancel happen before listeners at lower priority run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(LivingAttackEvent event) {
        if (protectedFrom(event.getEntity(), event.getSource())) event.setCanceled(true);
    }

    /**
     * Zeroing the amount as well as cancelling leaves no damage value for any listener that still
     * receives the cancelled event.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void hurt(LivingHurtEvent event) {
        if (protectedFrom(event.getEntity(), event.getSource())) {
            event.setAmount(0.0F);
            event.setCanceled(true);
        }
    }
}
