/*
 * Shrinks living entity models by a per-entity scale while they render, and advances that
 * presentation state at the end of each client tick. before runs at lowest priority, pushes the
 * event's PoseStack and scales it; after runs at highest priority and pops it. A per-thread count
 * for each PoseStack makes after pop only stacks that before pushed, even when renders nest on the
 * same stack.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Shrinks living entity models by their candy conversion scale while rendering. */
@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class CandyConversionRenderEvents
{
    /**
     * Per PoseStack, whether each pending render level pushed, newest first. Keyed by object
     * identity, so only the exact PoseStack that was pushed matches.
     */
    private static final ThreadLocal<Map<PoseStack, ArrayDeque<Boolean>>> LEVELS =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private CandyConversionRenderEvents()
    {
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event)
    {
        if (event.phase == TickEvent.Phase.END)
        {
            ClientCandyConversionPresentation.tick();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void before(RenderLivingEvent.Pre<?, ?> event)
    {
        float scale = ClientCandyConversionPresentation.scale(event.getEntity(), event.getPartialTick());
        // Scales near 1 skip the push entirely, so after finds no level, or a level recorded
        // without a push, and leaves the stack alone.
        if (scale >= 0.999F)
        {
            ArrayDeque<Boolean> levels = LEVELS.get().get(event.getPoseStack());
            if (levels != null) levels.push(Boolean.FALSE);
            return;
        }

        event.getPoseStack().m_85836_();
        event.getPoseStack().m_85841_(scale, scale, scale);
        LEVELS.get().computeIfAbsent(event.getPoseStack(), k -> new ArrayDeque<>()).push(Boolean.TRUE);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void after(RenderLivingEvent.Post<?, ?> event)
    {
        Map<PoseStack, ArrayDeque<Boolean>> pending = LEVELS.get();
        ArrayDeque<Boolean> levels = pending.get(event.getPoseStack());
        if (levels == null || levels.isEmpty())
        {
            return;
        }

        // Takes one level per Post event, matching nested Pre events.
        boolean pushed = levels.pop();
        if (levels.isEmpty()) pending.remove(event.getPoseStack());
        if (pushed) event.getPoseStack().m_85849_();

        // Drops the thread's map once nothing is pending.
        if (pending.isEmpty()) LEVELS.remove();
    }
}
