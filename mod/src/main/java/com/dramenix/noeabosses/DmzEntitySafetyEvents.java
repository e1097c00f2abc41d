/*
 * Writes one info log line the first time a dragonminez:cc_namekian entity joins a server-side
 * level. Later joins in the same process are ignored.
 */
package com.dramenix.noeabosses;

import com.mojang.logging.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Logs once when a DMZ cc_namekian entity first joins a server level.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DmzEntitySafetyEvents {
    private static final ResourceLocation CC_NAMEKIAN = ResourceLocation.fromNamespaceAndPath("dragonminez", "cc_namekian");
    /**
     * Static and never reset, so the message appears at most once per server run; compareAndSet
     * lets only one caller win if joins happen concurrently.
     */
    private static final AtomicBoolean LOGGED = new AtomicBoolean();

    @SubscribeEvent public static void onEntityJoin(EntityJoinLevelEvent event){
        // Client levels and every other entity type return before the flag is touched.
        if(event.getLevel().m_5776_() || !CC_NAMEKIAN.equals(ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().m_6095_())))return;
        if(LOGGED.compareAndSet(false,true)){LogUtils.getLogger().info("DMZ cc_namekian map trader admitted with scoped Namekian Brain refresh repair.");}
    }
    private DmzEntitySafetyEvents() {}
}
