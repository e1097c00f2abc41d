/*
 * Handles client input for grabs. It freezes movement for a Hakai victim, turns use presses into
 * PLACE or BREAKOUT requests, blocks item use during a grab, and maps each grab key press to
 * RELEASE, BREAKOUT or ATTEMPT. Every request goes to DeepSpaceNetwork with a number from one
 * static sequence counter. The client tick resets that counter and clears ClientGrabState when
 * there is no player or level, and it refreshes attachments at the end of every tick.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.GrabAction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.MovementInputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class GrabInputEvents {
    /**
     * Last sequence number sent; 0 means none yet, so the first request carries 1.
     */
    private static int sequence;

    /** Freezes all movement input while the local player is a Hakai victim. */
    @SubscribeEvent
    public static void onMovement(MovementInputUpdateEvent event) {
        // Input is left alone unless the event entity's id is reported as a Hakai victim.
        if (!ClientGrabState.isHakaiVictim(event.getEntity().m_19879_())) {
            return;
        }
        Input input = event.getInput();
        input.f_108567_ = 0.0F;
        input.f_108566_ = 0.0F;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    private GrabInputEvents() {}

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Acts only on a press, not a release, of the button bound to f_92095_, and only when
        // canClaim holds.
        if (!minecraft.f_91066_.f_92095_.m_90830_(event.getButton()) || event.getAction() != GLFW.GLFW_PRESS
                || !canClaim(minecraft)) {
            return;
        }
        // Cancel at Pre so the press does not reach vanilla's use handling.
        event.setCanceled(true);
        handleRightClick();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Unlike the mouse handler, this does not cancel the key press, so the press still reaches
        // other handlers after the request is sent.
        if (!minecraft.f_91066_.f_92095_.m_90832_(event.getKey(), event.getScanCode())
                || event.getAction() != GLFW.GLFW_PRESS || !canClaim(minecraft)) {
            return;
        }
        handleRightClick();
    }

    /**
     * Blocks item use, and its hand swing, while the local player takes part
     * in a grab. Attacks are left alone.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // receiveCanceled makes this run even when another handler has already canceled the event,
        // so the swing is still suppressed.
        if (event.isUseItem() && ClientGrabState.isLocalParticipant()) {
            event.setSwingHand(false);
            event.setCanceled(true);
        }
    }

    private static boolean canClaim(Minecraft minecraft) {
        // Requires a player and a level, no open screen (f_91080_ is null), and the local player
        // taking part in a grab.
        return minecraft.f_91074_ != null && minecraft.f_91073_ != null
                && minecraft.f_91080_ == null && ClientGrabState.isLocalParticipant();
    }

    private static void handleRightClick() {
        // A Hakai participant's right click sends nothing; a victim asks to break out, and any
        // other participant asks to place.
        if (ClientGrabState.isLocalHakaiParticipant()) {
            return;
        }
        if (ClientGrabState.isLocalVictim()) {
            send(GrabAction.BREAKOUT);
        } else {
            send(GrabAction.PLACE);
        }
    }

    private static void send(GrabAction action) {
        // Wraps from Integer.MAX_VALUE back to 1, so a sent sequence is never 0 or negative.
        sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
        // Only ATTEMPT carries a target; these requests send -1 as the entity id and Vec3.f_82478_
        // for both vectors.
        DeepSpaceNetwork.sendGrabAction(action, -1, Vec3.f_82478_, Vec3.f_82478_, sequence);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            // Resetting here makes the first request of the next session carry 1 again.
            sequence = 0;
            ClientGrabState.clear();
        } else if (minecraft.f_91080_ == null) {
            // Every true result of m_90859_ is handled in this one tick; a Hakai participant's
            // presses are still used up by the loop, just ignored.
            while (GrabKeyMappings.GRAB.m_90859_()) {
                if (ClientGrabState.isLocalHakaiParticipant()) {
                    continue;
                }
                if (ClientGrabState.isLocalHolder()) {
                    send(GrabAction.RELEASE);
                } else if (ClientGrabState.isLocalVictim()) {
                    send(GrabAction.BREAKOUT);
                } else {
                    attemptGrab(minecraft);
                }
            }
        }
        // Runs on every END tick, including straight after clear and while a screen is open.
        ClientGrabState.updateAttachments();
    }

    private static void attemptGrab(Minecraft minecraft) {
        // With experimental grabs off, a grab press from a non-participant sends nothing.
        if (!V090ClientState.experimentalGrabs()) {
            return;
        }
        var target = ThirdPersonReticle.selectCloseCombatTarget(minecraft);
        // Without a target, the request uses the player's own m_146892_ position and m_20154_
        // vector, with entity id -1.
        Vec3 origin = target == null ? minecraft.f_91074_.m_146892_()
                : target.origin();
        Vec3 direction = target == null ? minecraft.f_91074_.m_20154_()
                : target.direction();
        int entityId = target == null ? -1 : target.entityId();
        // Applies the same wrap rule as send, written out here because ATTEMPT carries a real
        // target and vectors.
        sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
        DeepSpaceNetwork.sendGrabAction(GrabAction.ATTEMPT, entityId, origin, direction, sequence);
    }

}
