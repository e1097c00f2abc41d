/*
 * Routes the attack input to close-range combat, grab and aerial actions instead of the ordinary
 * attack whenever claimsAttack holds. Mouse and key presses must pass the PHYSICAL_ATTACK gate
 * before they cancel the DMZ upswing and call dispatchAttackPulse. That method chooses one action
 * and sends it over DeepSpaceNetwork with a rising sequence number. Releases end a charged grab
 * throw, notify AerialCombatClient and release the gate. The client tick clears the gate and the
 * throw charge when the player object changes or conditions lapse, so a held state never carries
 * over.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.GrabAction;
import com.dragonminez.client.events.DMZClientEvent;
import com.dragonminez.common.combat.util.Minecraft_DMZ;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class CloseRangeCombatInputEvents {
    /**
     * Stamped on every grab action and pulse. It wraps from Integer.MAX_VALUE back to 1, and a new
     * combat request resets it to 0.
     */
    private static int sequence;
    /**
     * Set when THROW_START is sent as holder. finishGrabThrow sends THROW_RELEASE only while it is
     * set, and the tick clears it once the local player is no longer holder.
     */
    private static boolean chargingGrabThrow;
    /**
     * Player object from the previous tick. A different object resets the press gate and the throw
     * charge.
     */
    private static LocalPlayer lastPlayer;
    /**
     * A press acts only when press() returns true. It is released on every button or key release
     * and reset by the tick.
     */
    private static final PhysicalAttackPressGate PHYSICAL_ATTACK = new PhysicalAttackPressGate();

    private CloseRangeCombatInputEvents() {
    }

    /**
     * Runs first and also on events that are already cancelled. This suppresses the main-hand
     * attack and its swing whenever claimsAttack holds, because the real action is sent by the raw
     * input handlers.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        if (!event.isAttack() || event.getHand() != InteractionHand.MAIN_HAND) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (!claimsAttack(minecraft)) return;
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDmzAttackStart(DMZClientEvent.PlayerAttackStart event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Only the local player's DMZ attack start is handled, and only the upswing is cancelled,
        // not the event.
        if (event.getPlayer() == minecraft.f_91074_ && claimsAttack(minecraft)) {
            cancelDmzUpswing(minecraft);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!minecraft.f_91066_.f_92096_.m_90830_(event.getButton())) return;
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            // The release is swallowed only when it ended a charged throw. The aerial and gate
            // releases always run, so no release is lost.
            if (finishGrabThrow()) event.setCanceled(true);
            AerialCombatClient.lightRelease();
            PHYSICAL_ATTACK.release();
        } else if (event.getAction() == GLFW.GLFW_PRESS && claimsAttack(minecraft)
                && PHYSICAL_ATTACK.press()) {
            // Only the mouse press is cancelled. The key handler below dispatches without
            // cancelling its event.
            event.setCanceled(true);
            cancelDmzUpswing(minecraft);
            dispatchAttackPulse(minecraft);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!minecraft.f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode())) return;
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            // Key releases also end a charged throw, but the key event is never cancelled.
            finishGrabThrow();
            AerialCombatClient.lightRelease();
            PHYSICAL_ATTACK.release();
        } else if (event.getAction() == GLFW.GLFW_PRESS && claimsAttack(minecraft)
                && PHYSICAL_ATTACK.press()) {
            cancelDmzUpswing(minecraft);
            dispatchAttackPulse(minecraft);
        }
    }

    /**
     * Needs f_91074_ and f_91073_ set and f_91080_ null. Beyond that, any one of these suffices:
     * aerial combat claims the attack, a grab involves the local player, or the main-hand item
     * passes m_41619_ with pulses accepted or ACTIVATE held and flow state unlocked. Because &&
     * binds tighter than ||, the main-hand test gates only the last two.
     */
    private static boolean claimsAttack(Minecraft minecraft) {
        return minecraft.f_91074_ != null && minecraft.f_91073_ != null && minecraft.f_91080_ == null
                && (AerialCombatClient.claimsAttack(minecraft)
                || ClientGrabState.isLocalParticipant()
                || minecraft.f_91074_.m_21205_().m_41619_()
                && (ClientCloseRangeCombatState.localAcceptsPulses()
                || CloseRangeCombatKeyMappings.ACTIVATE.m_90857_()
                && ClientCombatAbilityState.isFlowStateUnlocked(minecraft.f_91074_)));
    }

    /**
     * Order decides the action. A hakai participant sends nothing and a victim sends BREAKOUT. A
     * holder starts a throw and an active exchange gets a pulse. Aerial combat gets a light press,
     * and otherwise a reticle target, if any, starts a new close-range request.
     */
    private static void dispatchAttackPulse(Minecraft minecraft) {
        if (ClientGrabState.isLocalHakaiParticipant()) return;
        if (ClientGrabState.isLocalVictim()) {
            // Example: a sequence of Integer.MAX_VALUE becomes 1 rather than overflowing to a
            // negative value.
            sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
            DeepSpaceNetwork.sendGrabAction(GrabAction.BREAKOUT, -1, Vec3.f_82478_, Vec3.f_82478_,
                    sequence);
        } else if (ClientGrabState.isLocalHolder()) {
            chargingGrabThrow = true;
            sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
            DeepSpaceNetwork.sendGrabAction(GrabAction.THROW_START, -1, Vec3.f_82478_, Vec3.f_82478_,
                    sequence);
        } else if (ClientCloseRangeCombatState.localAcceptsPulses()) {
            sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
            DeepSpaceNetwork.sendCloseRangeCombatPulse(sequence);
        } else if (AerialCombatClient.claimsAttack(minecraft)) {
            AerialCombatClient.lightPress();
        } else {
            ThirdPersonReticle.TargetSelection target = ThirdPersonReticle.selectCloseCombatTarget(minecraft);
            if (target == null) return;
            // A fresh request restarts numbering, so the next pulse carries 1.
            sequence = 0;
            DeepSpaceNetwork.requestCloseRangeCombat(target.entityId(), target.origin(), target.direction());
        }
    }

    /**
     * Returns true whenever a charge was pending, even after holding ended, so the mouse release
     * is still consumed. THROW_RELEASE is sent only while still holder.
     */
    private static boolean finishGrabThrow() {
        if (!chargingGrabThrow) return false;
        chargingGrabThrow = false;
        if (!ClientGrabState.isLocalHolder()) return true;
        sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
        DeepSpaceNetwork.sendGrabAction(GrabAction.THROW_RELEASE, -1, Vec3.f_82478_, Vec3.f_82478_,
                sequence);
        return true;
    }

    private static void cancelDmzUpswing(Minecraft minecraft) {
        // Has no effect unless the client instance is a Minecraft_DMZ.
        if (minecraft instanceof Minecraft_DMZ dmz) dmz.cancelUpswing();
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null || minecraft.f_91074_ != lastPlayer
                || minecraft.f_91080_ != null || !minecraft.f_91074_.m_6084_()) {
            PHYSICAL_ATTACK.reset();
            chargingGrabThrow = false;
        } else if (!ClientGrabState.isLocalHolder()) {
            chargingGrabThrow = false;
        }
        // Recorded after the checks, so the next tick compares against this tick's player.
        lastPlayer = minecraft.f_91074_;
    }
}
