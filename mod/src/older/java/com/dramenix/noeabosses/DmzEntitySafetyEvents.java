/*
 * Blocks one entity type, registry id dragonminez:cc_namekian, from joining any server level by
 * cancelling its join event. It logs a single warning the first time this happens. The handler
 * subscribes at HIGHEST priority, so the cancellation is set before lower-priority handlers of the
 * join event run.
 */
package com.dramenix.noeabosses;

import com.mojang.logging.LogUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import org.slf4j.Logger;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class DmzEntitySafetyEvents {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final ResourceLocation UNSAFE_CC_NAMEKIAN = ResourceLocation.fromNamespaceAndPath(
            "dragonminez",
            "cc_namekian"
    );
    private static final AtomicBoolean WARNED = new AtomicBoolean();

    private DmzEntitySafetyEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        // Client-side joins pass through untouched, so only server levels drop the entity.
        if (event.getLevel().isClientSide()) {
            return;
        }
        ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(event.getEntity().getType());
        // An unregistered type gives a null key. Calling equals on the constant makes that a plain
        // mismatch and returns early.
        if (!UNSAFE_CC_NAMEKIAN.equals(type)) {
            return;
        }
        event.setCanceled(true);
        // compareAndSet lets exactly one call win across threads, so blocking many entities still
        // logs only once per run.
        if (WARNED.compareAndSet(false, true)) {
            LOGGER.warn(
                    "Blocked Dragon Mine Z's cc_namekian entity before it entered the level because "
                            + "its Brain tick throws ConcurrentModificationException in DMZ 2.1.3."
            );
        }
    }
}
