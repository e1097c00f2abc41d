/*
 * Handles grab input on the client. While the local player takes part in a grab, presses of the
 * f_92095_ key are claimed and turned into BREAKOUT or PLACE actions. Use-item interactions are
 * suppressed, and all movement input is zeroed for a Hakai victim. Each tick the GRAB key's queued
 * presses become RELEASE, BREAKOUT or ATTEMPT actions. Every action sent carries the shared
 * sequence number, which resets along with ClientGrabState when the world or player disappears.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.GrabAction;
import com.mojang.blaze3d.platform.InputConstants;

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

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class GrabInputEvents {
    /**
     * Incremented before every send, so the first action after a reset carries 1; it wraps from
     * Integer.MAX_VALUE back to 1 and never reuses 0.
     */
    private static int sequence;

    private GrabInputEvents() {}

    /**
     * HIGHEST priority lets this run before other handlers; cancelling the press keeps the game
     * from also using the item.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft client = Minecraft.m_91087_();
        if (!client.f_91066_.f_92095_.m_90830_(event.getButton())
                || event.getAction() != InputConstants.PRESS
                || !canClaim(client)) {
            return;
        }
        event.setCanceled(true);
        handleRightClick();
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(InputEvent.Key event) {
        Minecraft client = Minecraft.m_91087_();
        if (!client.f_91066_.f_92095_.m_90832_(event.getKey(), event.getScanCode())
                || event.getAction() != InputConstants.PRESS
                || !canClaim(client)) {
            return;
        }
        // Unlike the mouse handler, the key event is not cancelled here.
        handleRightClick();
    }

    /**
     * receiveCanceled makes this run even after another handler cancelled the event; it suppresses
     * the use action and its arm swing for grab participants.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isUseItem() || !ClientGrabState.isLocalParticipant()) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void onMovement(MovementInputUpdateEvent event) {
        // Clears both analog axes and all six boolean fields, so the victim's local input produces
        // no movement.
        if (!ClientGrabState.isHakaiVictim(event.getEntity().m_19879_())) return;
        Input input = event.getInput();
        input.f_108566_ = 0.0F;
        input.f_108567_ = 0.0F;
        input.f_108568_ = false;
        input.f_108569_ = false;
        input.f_108570_ = false;
        input.f_108571_ = false;
        input.f_108572_ = false;
        input.f_108573_ = false;
    }

    /**
     * Claiming requires a player, a level, no open screen and an active grab for the local player.
     */
    private static boolean canClaim(Minecraft client) {
        return client.f_91074_ != null
                && client.f_91073_ != null
                && client.f_91080_ == null
                && ClientGrabState.isLocalParticipant();
    }

    private static void handleRightClick() {
        // Hakai participants have the click claimed, but no action is sent.
        if (ClientGrabState.isLocalHakaiParticipant()) return;
        if (ClientGrabState.isLocalVictim()) {
            send(GrabAction.BREAKOUT);
        } else {
            send(GrabAction.PLACE);
        }
    }

    private static void send(GrabAction action) {
        // With sequence at Integer.MAX_VALUE, the next value is 1, which avoids overflow to a
        // negative number.
        sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
        DeepSpaceNetwork.sendGrabAction(action, -1, Vec3.f_82478_, Vec3.f_82478_, sequence);
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft client = Minecraft.m_91087_();
        if (client.f_91074_ == null || client.f_91073_ == null) {
            sequence = 0;
            ClientGrabState.clear();
        } else if (client.f_91080_ == null) {
            // The loop drains every queued GRAB press, so two presses in one tick send two
            // actions.
            while (GrabKeyMappings.GRAB.m_90859_()) {
                // Skipping still consumes the press, so it is not replayed later.
                if (ClientGrabState.isLocalHakaiParticipant()) continue;
                if (ClientGrabState.isLocalHolder()) {
                    send(GrabAction.RELEASE);
                } else if (ClientGrabState.isLocalVictim()) {
                    send(GrabAction.BREAKOUT);
                } else {
                    attemptGrab(client);
                }
            }
        }
        // Runs on every tick, including right after clear().
        ClientGrabState.updateAttachments();
    }

    private static void attemptGrab(Minecraft client) {
        ThirdPersonReticle.TargetSelection selection = ThirdPersonReticle.selectCloseCombatTarget(client);
        // Without a reticle selection, the grab uses the player's own m_146892_ and m_20154_
        // vectors and target id -1.
        Vec3 origin = selection == null ? client.f_91074_.m_146892_() : selection.origin();
        Vec3 direction = selection == null ? client.f_91074_.m_20154_() : selection.direction();
        int target = selection == null ? -1 : selection.entityId();
        sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
        DeepSpaceNetwork.sendGrabAction(GrabAction.ATTEMPT, target, origin, direction, sequence);
    }
}
