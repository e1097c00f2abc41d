/*
 * Holds every pending player-to-player Arm Band invitation in static maps and decides how each one
 * ends. A request starts from an entity interaction or a target entity id. Once its checks pass,
 * it is stored under a random id in PENDING, both participants are mapped to that id, and an
 * ArmBandFusionRequestS2CPacket goes to the target. The target's answer reaches respond. The
 * server tick expires requests or cancels them after failed re-validation, logout drops them, and
 * server shutdown clears all state.
 */
package com.dramenix.noeabosses;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Server authority for player-to-player Arm Band invitations. */
@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class ArmBandFusionRequestService {
    /**
     * createdAt is the tick the request was made, compared against the same clock in respond and
     * tick.
     */
    private record Pending(UUID id, UUID controller, UUID target, long createdAt) {}

    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Each pending request has exactly two entries here, one for the controller and one for the
     * target. Because request rejects a player already in this map, nobody is in two requests at
     * once.
     */
    private static final Map<UUID, UUID> REQUEST_BY_PARTICIPANT = new HashMap<>();
    /**
     * Holds the tick at which a controller may send again after a decline; entries at or before
     * the current tick are pruned in tick and logout.
     */
    private static final Map<UUID, Long> DECLINE_COOLDOWN_BY_CONTROLLER = new HashMap<>();

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void interact(PlayerInteractEvent.EntityInteract event) {
        // Only main-hand interactions with m_6144_ true on the interacting player, between two
        // ServerPlayers, are handled.
        if (event.getHand() != InteractionHand.MAIN_HAND || !event.getEntity().m_6144_()
                || !(event.getEntity() instanceof ServerPlayer controller)
                || !(event.getTarget() instanceof ServerPlayer target)) return;
        if (!FusionArmBandItem.isEquipped(controller) || !FusionArmBandItem.isEquipped(target)) return;

        // Cancelling with SUCCESS at HIGHEST priority keeps the normal entity interaction from
        // also running for this click.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        request(controller, target);
    }

    public static void request(ServerPlayer controller, int targetEntityId) {
        if (controller == null || controller.m_9232_()) return;
        // Looks up the id in the controller's own level, so only an entity there can be found.
        final Entity target = controller.m_9236_().m_6815_(targetEntityId);
        if (!(target instanceof ServerPlayer partner)) {
            FusionLifecycleService.reportArmBandFailure(controller, "Arm-band request failed: aim directly at the other player.");
            return;
        }
        request(controller, partner);
    }

    public static void request(ServerPlayer controller, ServerPlayer target) {
        // Null players, or either player failing m_9232_, return without any message.
        if (controller == null || target == null || controller.m_9232_() || target.m_9232_()) return;
        if (!V095ServerPolicySnapshot.current().playerArmBandRequestsEnabled()) {
            FusionLifecycleService.reportArmBandFailure(
                    controller,
                    "Player Arm Band Fusion requests are disabled by this server."
            );
            return;
        }
        final long now = controller.f_8924_.m_129783_().m_46467_();
        final long cooldownEnd = DECLINE_COOLDOWN_BY_CONTROLLER.getOrDefault(controller.m_20148_(), 0L);
        if (ArmBandFusionRequestPolicy.onDeclineCooldown(cooldownEnd, now)) {
            // Rounds the remaining ticks up to whole seconds: 150 ticks left gives (150 + 19) / 20
            // = 8, and 1 tick left still shows 1.
            final long seconds = Math.max(1L, (cooldownEnd - now + 19L) / 20L);
            FusionLifecycleService.reportArmBandFailure(
                    controller,
                    "Arm-band request is on decline cooldown for " + seconds + " more second(s)."
            );
            return;
        }
        // The decline cooldown is reported before this check, so a controller on cooldown sees
        // that message even if a request is also pending.
        if (REQUEST_BY_PARTICIPANT.containsKey(controller.m_20148_()) || REQUEST_BY_PARTICIPANT.containsKey(target.m_20148_())) {
            FusionLifecycleService.reportArmBandFailure(controller, "Arm-band request failed: one participant already has a pending invitation.");
            return;
        }
        final FusionLifecycleService.Validation validation =
                FusionLifecycleService.validatePlayerArmBandParticipants(controller, target);
        if (!validation.ok()) {
            FusionLifecycleService.reportArmBandFailure(controller, validation.message());
            return;
        }

        final Pending pending = new Pending(UUID.randomUUID(), controller.m_20148_(), target.m_20148_(),
                now);
        // All three entries are written before the packet goes out, so a response never finds a
        // partly stored request.
        PENDING.put(pending.id(), pending);
        REQUEST_BY_PARTICIPANT.put(controller.m_20148_(), pending.id());
        REQUEST_BY_PARTICIPANT.put(target.m_20148_(), pending.id());
        // 300 ticks / 20 = 15 seconds, the same value the player is told below.
        final int timeoutSeconds = (int) (ArmBandFusionRequestPolicy.REQUEST_TIMEOUT_TICKS / 20);
        V095Network.sendArmBandRequest(target, new ArmBandFusionRequestS2CPacket(pending.id(),
                controller.m_7755_().getString(), timeoutSeconds));
        controller.m_213846_(Component.m_237113_(
                "Arm Band Fusion request sent to " + target.m_7755_().getString()
                        + ". They have " + timeoutSeconds + " seconds to respond.")
                .m_130940_(ChatFormatting.AQUA));
        target.m_213846_(Component.m_237113_(
                controller.m_7755_().getString() + " asked to Arm Band fuse and will control the Fusion.")
                .m_130940_(ChatFormatting.LIGHT_PURPLE));
    }

    public static void respond(ServerPlayer responder, UUID requestId, boolean accepted) {
        if (responder == null || requestId == null) return;
        final Pending pending = PENDING.get(requestId);
        // Only the stored target can answer; any other sender or an unknown id is silently
        // ignored.
        if (pending == null || !pending.target().equals(responder.m_20148_())) return;

        final MinecraftServer server = responder.f_8924_;
        final long now = server.m_129783_().m_46467_();
        final ServerPlayer controller = server.m_6846_().m_11259_(pending.controller());
        // Removed before any outcome is chosen, so a repeated response for the same id finds
        // nothing and does nothing.
        remove(pending);
        if (controller == null || controller.m_9232_()) {
            responder.m_213846_(Component.m_237113_("The Arm Band Fusion request is no longer available.")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }
        // Checked again here because a response can arrive after the timeout but before the next
        // tick pass removes the request.
        if (ArmBandFusionRequestPolicy.expired(pending.createdAt(), now)) {
            controller.m_213846_(Component.m_237113_("Arm Band Fusion request expired.")
                    .m_130940_(ChatFormatting.YELLOW));
            responder.m_213846_(Component.m_237113_("That Arm Band Fusion request expired.")
                    .m_130940_(ChatFormatting.YELLOW));
            return;
        }

        if (!accepted) {
            final long cooldownEnd = ArmBandFusionRequestPolicy.declineCooldownEnd(now);
            // Only the controller is locked out: 200 ticks, shown to them as 10 seconds.
            DECLINE_COOLDOWN_BY_CONTROLLER.put(controller.m_20148_(), cooldownEnd);
            controller.m_213846_(Component.m_237113_(
                    responder.m_7755_().getString()
                            + " declined the Arm Band Fusion request. New requests are locked for "
                            + (ArmBandFusionRequestPolicy.DECLINE_COOLDOWN_TICKS / 20) + " seconds.")
                    .m_130940_(ChatFormatting.YELLOW));
            responder.m_213846_(Component.m_237113_("Arm Band Fusion request declined.")
                    .m_130940_(ChatFormatting.GRAY));
            return;
        }

        // Participants are validated again inside beginAcceptedPlayerArmBand; on false only the
        // responder is told.
        if (FusionLifecycleService.beginAcceptedPlayerArmBand(controller, responder)) {
            controller.m_213846_(Component.m_237113_(
                    responder.m_7755_().getString() + " accepted. Arm Band Fusion formation started.")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.LIGHT_PURPLE, ChatFormatting.BOLD}));
            responder.m_213846_(Component.m_237113_(
                    "Accepted. Keep your Arm Band equipped through contact.")
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        } else {
            responder.m_213846_(Component.m_237113_(
                    "Arm Band Fusion could not start because its server validation changed.")
                    .m_130940_(ChatFormatting.RED));
        }
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick at the END phase; with no pending requests it returns before
        // the cooldown pruning below.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        final MinecraftServer server = event.getServer();
        final long now = server.m_129783_().m_46467_();
        // Drops cooldowns whose end is at or before now, which matches onDeclineCooldown being
        // false from that tick on.
        DECLINE_COOLDOWN_BY_CONTROLLER.entrySet().removeIf(entry -> entry.getValue() <= now);
        // Iterates over a copy because remove changes PENDING during the loop.
        for (Pending pending : new ArrayList<>(PENDING.values())) {
            final ServerPlayer controller = server.m_6846_().m_11259_(pending.controller());
            final ServerPlayer target = server.m_6846_().m_11259_(pending.target());
            // A participant no longer in the player list ends the request with no message to
            // either side.
            if (controller == null || target == null) {
                remove(pending);
                continue;
            }
            if (ArmBandFusionRequestPolicy.expired(pending.createdAt(), now)) {
                remove(pending);
                controller.m_213846_(Component.m_237113_("Arm Band Fusion request expired.")
                        .m_130940_(ChatFormatting.YELLOW));
                target.m_213846_(Component.m_237113_("Arm Band Fusion request expired.")
                        .m_130940_(ChatFormatting.GRAY));
                continue;
            }
            final FusionLifecycleService.Validation validation =
                    FusionLifecycleService.validatePlayerArmBandParticipants(controller, target);
            // Conditions are re-checked every tick while waiting, so a request can be cancelled
            // before its timeout.
            if (!validation.ok()) {
                remove(pending);
                FusionLifecycleService.reportArmBandFailure(controller,
                        "Pending " + validation.message());
                target.m_213846_(Component.m_237113_(
                        "Arm Band Fusion request cancelled because participant conditions changed.")
                        .m_130940_(ChatFormatting.YELLOW));
            }
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        final UUID id = REQUEST_BY_PARTICIPANT.get(event.getEntity().m_20148_());
        // Removes any request the leaving player was part of; the other participant is not told
        // here.
        final Pending pending = id == null ? null : PENDING.get(id);
        if (pending != null) remove(pending);
        if (event.getEntity() instanceof ServerPlayer player) {
            final long now = player.f_8924_.m_129783_().m_46467_();
            // An unexpired cooldown is kept, so a controller who logs out and back in is still
            // locked.
            DECLINE_COOLDOWN_BY_CONTROLLER.entrySet().removeIf(entry -> entry.getValue() <= now);
        }
    }

    @SubscribeEvent
    public static void stopping(ServerStoppingEvent event) {
        // The maps are static, so without this their entries would carry over into a later server
        // started in the same process.
        PENDING.clear();
        REQUEST_BY_PARTICIPANT.clear();
        DECLINE_COOLDOWN_BY_CONTROLLER.clear();
    }

    private static void remove(Pending pending) {
        PENDING.remove(pending.id());
        // The two-argument remove deletes a participant's entry only while it still points at this
        // request id.
        REQUEST_BY_PARTICIPANT.remove(pending.controller(), pending.id());
        REQUEST_BY_PARTICIPANT.remove(pending.target(), pending.id());
    }

    private ArmBandFusionRequestService() {
    }
}
