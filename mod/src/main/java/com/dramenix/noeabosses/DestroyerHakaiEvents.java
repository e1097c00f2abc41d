/*
 * Cancels damage from Hakai ki projectiles unless DestroyerRoleService allows the owning player to
 * hit that target. A denied projectile is discarded and its owner is told why. Highest priority
 * puts this ahead of lower-priority listeners for the same hurt event.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DestroyerHakaiEvents {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void protectTargets(LivingHurtEvent event) {
        if (!(event.getSource().m_7640_() instanceof AbstractKiProjectile projectile)) return;
        // A projectile passes on if it was flagged on an earlier hit or its technique is a Hakai
        // technique.
        if (!projectile.getPersistentData().m_128471_("NoeaAuthorizedHakaiProjectile")
                && !DivineTechniques.isHakaiTechnique(projectile.getTechniqueId())) return;
        // The flag keeps the projectile under this check on later hits, whatever its technique id
        // reports.
        projectile.getPersistentData().m_128379_("NoeaAuthorizedHakaiProjectile", true);
        Entity owner = projectile.m_19749_();
        if (owner instanceof ServerPlayer player
                && DestroyerRoleService.canDamageWithHakaiProjectile(player, event.getEntity())) return;
        // The event is cancelled and the amount zeroed. The projectile is discarded so it cannot
        // try another hit.
        event.setCanceled(true);event.setAmount(0f);projectile.m_146870_();
        if(owner instanceof ServerPlayer player)player.m_213846_(Component.m_237113_("Hakai dispersed: that impact is not authorized by server combat policy.").m_130940_(ChatFormatting.RED));
    }
    private DestroyerHakaiEvents() {}
}
