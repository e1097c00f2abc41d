/*
 * Intercepts the attack key on the client and turns presses into close-combat network messages: a
 * grab breakout, a throw start, a combat pulse, or a new combat request aimed at the reticle's
 * target. Mouse and keyboard presses share one path: claimsAttack decides whether close combat
 * owns the key, the press gate admits the press, the DMZ upswing is cancelled, and
 * dispatchAttackPulse picks the message. Releases finish any charged throw and release the gate.
 * The sequence counter, throw-charging flag and press gate are static and shared, and the tick
 * handler clears them when the player or level is gone.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.GrabAction;
import com.dragonminez.client.events.DMZClientEvent;
import com.dragonminez.common.combat.util.Minecraft_DMZ;

import net.minecraft.client.Minecraft;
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
     * Counter stamped on grab and pulse messages; it wraps from Integer.MAX_VALUE to 1, so it is 0
     * only after a new combat request resets it.
     */
    private static int sequence;
    /**
     * Set when a throw start is sent; cleared on release, on a tick where the player no longer
     * holds a grab, or when the world is gone.
     */
    private static boolean chargingGrabThrow;
    private static final PhysicalAttackPressGate PHYSICAL_ATTACK = new PhysicalAttackPressGate();

    private CloseRangeCombatInputEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST, receiveCanceled = true)
    public static void onInteraction(InputEvent.InteractionKeyMappingTriggered event) {
        // Only main-hand attack triggers matter; receiveCanceled lets this run even after an
        // earlier listener cancelled the event.
        if (!event.isAttack() || event.getHand() != InteractionHand.MAIN_HAND) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (!claimsAttack(minecraft)) {
            return;
        }

        // Suppress the vanilla swing while close-range combat owns the attack key.
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onDmzAttackStart(DMZClientEvent.PlayerAttackStart event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.getPlayer() == minecraft.f_91074_ && claimsAttack(minecraft)) {
            cancelDmzUpswing(minecraft);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButton(InputEvent.MouseButton.Pre event) {
        Minecraft minecraft = Minecraft.m_91087_();
        // Ignores buttons not bound to the f_92096_ key mapping.
        if (!minecraft.f_91066_.f_92096_.m_90830_(event.getButton())) {
            return;
        }

        // On release the event is cancelled only if a throw charge was being finished; the gate is
        // released either way.
        if (event.getAction() == GLFW.GLFW_RELEASE) {
            if (finishGrabThrow()) {
                event.setCanceled(true);
            }
            PHYSICAL_ATTACK.release();
            return;
        }

        // A press is consumed only when close combat claims the attack and the gate admits it; the
        // mouse event is cancelled here, while the key handler below leaves its event uncancelled.
        if (event.getAction() == GLFW.GLFW_PRESS
                && claimsAttack(minecraft)
                && PHYSICAL_ATTACK.press()) {
            event.setCanceled(true);
            cancelDmzUpswing(minecraft);
            dispatchAttackPulse(minecraft);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onKey(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!minecraft.f_91066_.f_92096_.m_90832_(event.getKey(), event.getScanCode())) {
            return;
        }

        if (event.getAction() == GLFW.GLFW_RELEASE) {
            finishGrabThrow();
            PHYSICAL_ATTACK.release();
            return;
        }

        if (event.getAction() == GLFW.GLFW_PRESS
                && claimsAttack(minecraft)
                && PHYSICAL_ATTACK.press()) {
            cancelDmzUpswing(minecraft);
            dispatchAttackPulse(minecraft);
        }
    }

    private static boolean claimsAttack(Minecraft minecraft) {
        // By Java precedence this reads: player and level present, f_91080_ null, and either a
        // grab participant, or m_41619_ true on the main-hand item together with either accepting
        // pulses or ACTIVATE's m_90857_ with flow state unlocked.
        return minecraft.f_91074_ != null
                && minecraft.f_91073_ != null
                && minecraft.f_91080_ == null
                && (ClientGrabState.isLocalParticipant()
                || minecraft.f_91074_.m_21205_().m_41619_()
                && (ClientCloseRangeCombatState.localAcceptsPulses()
                || CloseRangeCombatKeyMappings.ACTIVATE.m_90857_()
                && ClientCombatAbilityState.isFlowStateUnlocked(minecraft.f_91074_)));
    }

    private static void dispatchAttackPulse(Minecraft minecraft) {
        if (ClientGrabState.isLocalHakaiParticipant()) {
            // Physical attack input is ignored during Hakai.
            return;
        }

        if (ClientGrabState.isLocalVictim()) {
            // Victims send BREAKOUT with an id of -1 and zero vectors, so only the sequence number
            // tells repeated presses apart.
            sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
            DeepSpaceNetwork.sendGrabAction(GrabAction.BREAKOUT, -1, Vec3.f_82478_, Vec3.f_82478_, sequence);
            return;
        }
        if (ClientGrabState.isLocalHolder()) {
            // Flags the charge so that the next attack release sends THROW_RELEASE.
            chargingGrabThrow = true;
            sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
            DeepSpaceNetwork.sendGrabAction(GrabAction.THROW_START, -1, Vec3.f_82478_, Vec3.f_82478_, sequence);
            return;
        }
        if (ClientCloseRangeCombatState.localAcceptsPulses()) {
            sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
            DeepSpaceNetwork.sendCloseRangeCombatPulse(sequence);
            return;
        }

        ThirdPersonReticle.TargetSelection target = ThirdPersonReticle.selectCloseCombatTarget(minecraft);
        if (target == null) {
            return;
        }

        // With no active exchange, the sequence resets to 0 so that the first pulse of the new
        // exchange carries 1.
        sequence = 0;
        DeepSpaceNetwork.requestCloseRangeCombat(
                target.entityId(),
                target.origin(),
                target.direction());
    }

    private static boolean finishGrabThrow() {
        if (!chargingGrabThrow) {
            return false;
        }
        chargingGrabThrow = false;
        // Returns true even when the hold has already ended, so the release is still consumed
        // without sending THROW_RELEASE.
        if (!ClientGrabState.isLocalHolder()) {
            return true;
        }
        sequence = sequence == Integer.MAX_VALUE ? 1 : sequence + 1;
        DeepSpaceNetwork.sendGrabAction(GrabAction.THROW_RELEASE, -1, Vec3.f_82478_, Vec3.f_82478_, sequence);
        return true;
    }

    private static void cancelDmzUpswing(Minecraft minecraft) {
        if (minecraft instanceof Minecraft_DMZ dmz) {
            dmz.cancelUpswing();
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // With no player or level, all press and charge state is dropped so none of it carries
        // into the next world.
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            PHYSICAL_ATTACK.reset();
            chargingGrabThrow = false;
            return;
        }

        // A charge cannot outlive holding the grab, whatever ended the hold.
        if (!ClientGrabState.isLocalHolder()) {
            chargingGrabThrow = false;
        }
    }
}
