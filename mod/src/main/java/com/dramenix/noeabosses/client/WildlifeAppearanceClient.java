/*
 * Keeps the appearance packets received for entities, keyed by entity UUID, and answers color and
 * shape lookups for the renderer. Every entry belongs to one client level: accept clears the map
 * whenever that level changes, and lookups for entities in any other level return the defaults.
 * Entities leaving a client-side level and logging out evict entries.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.WildlifeAppearancePacket;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid="noeabosses", value=Dist.CLIENT)
public final class WildlifeAppearanceClient {

    /**
     * Level the stored entries belong to; null before the first packet and after logout.
     */
    private static ClientLevel level;
    private static final Map<UUID,WildlifeAppearancePacket> COLORS =
            new HashMap<>();

    private WildlifeAppearanceClient(){}

    /**
     * If the packet arrives while no level is loaded, the map is cleared and nothing is stored.
     */
    public static void accept(WildlifeAppearancePacket p){
        ClientLevel current = Minecraft.m_91087_().f_91073_;
        // Appearances are per level; drop them when the client level changes
        if(current!=level){
            COLORS.clear();
            level=current;
        }
        if(current != null){
            COLORS.put(p.animal(),p);
        }
    }

    /**
     * Returns -1 when there is no entry or the entity is in a different level; the renderer treats
     * any negative value as "draw normally".
     */
    public static int color(Entity entity){
        if(entity.m_9236_()!=level){
            return -1;
        }
        WildlifeAppearancePacket p =
                COLORS.get(entity.m_20148_());
        if(p==null){
            return -1;
        }
        return p.color();
    }

    /**
     * Defaults to 0, which the renderer treats as the unmodified shape.
     */
    public static int shape(Entity entity){
        if(entity.m_9236_()!=level){
            return 0;
        }
        WildlifeAppearancePacket p =
                COLORS.get(entity.m_20148_());
        return p==null?0:p.shape();
    }

    @SubscribeEvent
    public static void left(EntityLeaveLevelEvent event){
        if(event.getLevel().m_5776_()){
            COLORS.remove(event.getEntity().m_20148_());
        }
    }

    @SubscribeEvent
    public static void logout(
            ClientPlayerNetworkEvent.LoggingOut event){
        COLORS.clear();
        level=null;
    }
}
