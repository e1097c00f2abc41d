/*
 * Forge event hooks that keep Destroyer state in step with players. Logins, respawns and dimension
 * changes reconcile the stored role, and tracking sends a target's appearance to the new observer.
 * Logout and server shutdown clear the request sequence gate, and chat names get a rank prefix
 * from entity tags. A server tick loop runs every 20 ticks: it drains Destruction Energy while the
 * Hakai tag is on and refills it otherwise, saving progress after each change.
 */
package com.dramenix.noeabosses;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="noeabosses")
public final class DestroyerRoleEvents {
    /**
     * Reconcile runs before the sync message is sent on login.
     */
    @SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent event){if(event.getEntity() instanceof ServerPlayer player){DestroyerRoleService.reconcile(player);DestroyerRoleService.sync(player,-1,false,"Destroyer progression synchronized.");}}
    @SubscribeEvent public static void respawn(PlayerEvent.PlayerRespawnEvent event){if(event.getEntity() instanceof ServerPlayer player)DestroyerRoleService.reconcile(player);}
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event){if(event.getEntity() instanceof ServerPlayer player)DestroyerRoleService.reconcile(player);}
    @SubscribeEvent public static void startTracking(PlayerEvent.StartTracking event){if(event.getEntity() instanceof ServerPlayer observer&&event.getTarget() instanceof ServerPlayer target)DestroyerRoleService.syncAppearanceToObserver(observer,target);}
    /**
     * Dropping the player's last sequence lets a reconnecting client start numbering again from
     * any positive value.
     */
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event){DestroyerRequestGate.reset(event.getEntity().m_20148_());}
    @SubscribeEvent public static void stopping(ServerStoppingEvent event){DestroyerRequestGate.clear();}

    /**
     * LOWEST priority lets other handlers set the name first, so the prefix wraps their result.
     * The appointed tag is checked first, so a player with both tags shows only the God of
     * Destruction prefix.
     */
    @SubscribeEvent(priority=EventPriority.LOWEST) public static void name(PlayerEvent.NameFormat event){if(event.getEntity().m_19880_().contains("noeabosses.destroyer.appointed")){event.setDisplayname(Component.m_237113_("[God of Destruction] ").m_130940_(ChatFormatting.DARK_PURPLE).m_7220_(event.getDisplayname()));}else if(event.getEntity().m_19880_().contains("noeabosses.destroyer.apprentice")){event.setDisplayname(Component.m_237113_("[Destroyer Apprentice] ").m_130940_(ChatFormatting.LIGHT_PURPLE).m_7220_(event.getDisplayname()));}}

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event){if(event.phase!=TickEvent.Phase.END||event.getServer().m_129921_()%20!=0)return;
        for(ServerPlayer player:event.getServer().m_6846_().m_11314_()){
            // Story-based initiation is checked for each online player every 100 ticks, before the
            // rank is read.
            if(event.getServer().m_129921_()%100==0)DestroyerRoleService.initiateFromStoryProgress(player);
            DestroyerRoleSavedData.Assignment assignment=DestroyerRoleService.assignment(player);DestroyerRank rank=assignment.rank();
            // Ranks without Destruction Energy are skipped. The cap comes from the rank, and the
            // Hakai state comes from an entity tag.
            if(!rank.hasDestructionEnergy())continue;DestroyerProgressData progress=DestroyerProgressData.get(player);long gameTime=player.m_284548_().m_46467_();int cap=DestroyerRoleService.energyCap(rank);boolean active=player.m_19880_().contains("noeabosses.destroyer.hakai_active");
            // With Hakai active and energy left, one point is spent per pass and regeneration is
            // skipped. When energy reaches 0, the tag is removed, the appearance is refreshed and
            // the player is told.
            if(active&&progress.destructionEnergy()>0){progress=progress.energy(progress.destructionEnergy()-1,cap,gameTime);DestroyerProgressData.save(player,progress);if(progress.destructionEnergy()<=0){player.m_20137_("noeabosses.destroyer.hakai_active");DestroyerRoleService.refreshAppearance(player);player.m_213846_(Component.m_237113_("Your Destruction Energy is exhausted; the Hakai aura faded.").m_130940_(ChatFormatting.LIGHT_PURPLE));}continue;}
            // Otherwise energy refills below the cap by 2 per pass for DESTROYER and 1 for
            // APPRENTICE. energy clamps the sum, so the cap minus 1 plus 2 lands exactly on the
            // cap.
            if(progress.destructionEnergy()<cap){int regenerated=rank==DestroyerRank.DESTROYER?2:1;progress=progress.energy(progress.destructionEnergy()+regenerated,cap,gameTime);DestroyerProgressData.save(player,progress);}
        }}
    private DestroyerRoleEvents(){}
}
