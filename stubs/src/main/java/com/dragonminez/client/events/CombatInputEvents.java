// Stand-in for the host mod's combat and action keys: for a created character, the attack button on an aimed entity starts the mod's own attack and asks the server to strike it; the absorb and instant transmission keys ask the server to absorb the aimed entity or to go to it
package com.dragonminez.client.events;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.C2S.CombatAttackRequestC2S;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class CombatInputEvents {
    /** A created character's attack is the mod's: its attack start, which a listener may cancel, then the strike request, in place of the game's attack. */
    @SubscribeEvent
    public static void onAttack(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity target = aimed(minecraft);
        if (!event.isAttack() || event.getHand() != InteractionHand.MAIN_HAND || minecraft.f_91074_ == null || target == null
                || !StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).map(stats -> stats.getStatus().isHasCreatedCharacter()).orElse(false)) return;
        event.setCanceled(true);
        if (!MinecraftForge.EVENT_BUS.post(new DMZClientEvent.PlayerAttackStart(minecraft.f_91074_))) {
            NetworkHandler.sendToServer(new CombatAttackRequestC2S(target.m_19879_()));
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        while (KeyBinds.ABSORB.m_90859_()) act(minecraft, ExecuteActionC2S.ActionType.MAJIN_ABSORB);
        while (KeyBinds.INSTANT_TRANSMISSION.m_90859_()) act(minecraft, ExecuteActionC2S.ActionType.INSTANT_TRANSMISSION);
    }

    private static void act(Minecraft minecraft, ExecuteActionC2S.ActionType action) {
        Entity target = aimed(minecraft);
        if (target != null) NetworkHandler.sendToServer(new ExecuteActionC2S(action, false, target.m_19879_()));
    }

    private static Entity aimed(Minecraft minecraft) {
        return minecraft.f_91077_ instanceof EntityHitResult hit ? hit.m_82443_() : null;
    }
}
