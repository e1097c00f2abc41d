/*
 * Builds a per-player threat while an eligible player stays in a dead zone of
 * DeepSpaceTravel.SPACE, ending in a VoidPredatorEntity spawned near them. Each end-phase player
 * tick steps exposure through VoidPredatorRules and plays cues. It then prepares an approach
 * point, holds a chunk ticket there or at the live hunter, spawns the hunter once possible and
 * reports a threat value through DeepSpaceNetwork. All state sits in static maps keyed by player
 * UUID. clearHunt drops everything but exposure, and login, logout and server stop reset it.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.VoidPredatorEntity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class VoidPredatorService {
    /**
     * A missing entry means 0, and tick removes entries that fall to 0.
     */
    private static final Map<UUID, Integer> EXPOSURE = new HashMap<>();
    /**
     * One live hunter per player, counted together with APPROACHES against the four-owner budget.
     */
    private static final Map<UUID, VoidPredatorEntity> HUNTERS = new HashMap<>();
    private record Anchor(ServerLevel level, ChunkPos chunk) {}
    private record Approach(ServerLevel level, Vec3 position) {}
    /**
     * Holds the hunter's last seen f_19797_ and the `now` value at which it last changed, so a
     * hunter that stopped advancing can be spotted.
     */
    private record Progress(int ticks, long observedAt) {}
    private static final Map<UUID, Anchor> TICKETS = new HashMap<>();
    private static final Map<UUID, Approach> APPROACHES = new HashMap<>();
    private static final Map<UUID, Progress> PROGRESS = new HashMap<>();
    private static final Set<UUID> ANNOUNCED = new HashSet<>();
    /**
     * Tickets carry the owner's UUID, and keepTicking and releaseTicket pass the same chunk, level
     * 2 and UUID, so each removal matches its add.
     */
    private static final TicketType<UUID> HUNT_TICKET = TicketType.m_9465_("noea_void_hunter", UUID::compareTo, 60);

    private VoidPredatorService() {}

    @SubscribeEvent
    public static void tick(TickEvent.PlayerTickEvent e) {
        if (e.phase != TickEvent.Phase.END || !(e.player instanceof ServerPlayer p)) return;
        UUID id = p.m_20148_();
        // If any check fails, the player is ineligible, and exposure goes to 0 at once instead of
        // decaying.
        boolean active = V1Config.value(V1Config.VOID_PREDATOR) && p.m_6084_() && !p.m_7500_() && !p.m_5833_()
                && p.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE) && V095ServerPolicySnapshot.current().deepSpaceEnabled();
        int old = EXPOSURE.getOrDefault(id, 0);
        int value = VoidPredatorRules.exposure(old, active, VoidPredatorRules.deadZone(p.m_20186_()));
        if (value == 0) EXPOSURE.remove(id); else EXPOSURE.put(id, value);
        if (active && VoidPredatorRules.deadZone(p.m_20186_())) {
            // In this branch exposure rises by exactly 1 per tick, so this message fires each time
            // the count climbs through 400.
            if (value == VoidPredatorRules.UNEASE) p.m_213846_(Component.m_237113_("A distant pulse answers your movement. Leave the dead zone."));
            if (value >= 100 && p.f_19797_ % VoidPredatorRules.heartbeatInterval(value) == 0) {
                // Volume and pitch scale with value/900, capped at 1. At 450 the volume is 0.575
                // and the pitch 0.775; from 900 both are 1.0.
                p.m_6330_(SoundEvents.f_215762_, SoundSource.HOSTILE, 0.15F + 0.85F * Math.min(1F, value / (float) VoidPredatorRules.ARRIVAL), 0.55F + 0.45F * Math.min(1F, value / (float) VoidPredatorRules.ARRIVAL));
            }
            // Fires at 400, 500, 600, 700 and 800, so five times per climb.
            if (value >= VoidPredatorRules.UNEASE && value < VoidPredatorRules.ARRIVAL && value % 100 == 0) p.m_6330_(SoundEvents.f_215766_, SoundSource.HOSTILE, 0.65F, 0.5F);
            VoidPredatorEntity existing = HUNTERS.get(id);
            if (existing != null) {
                long now = p.m_284548_().m_46467_();
                Progress previous = PROGRESS.get(id);
                // Stale means the hunter's f_19797_ has not moved since it was recorded, and `now`
                // is more than 60 past the time of that record.
                boolean stale = previous != null && previous.ticks() == existing.f_19797_ && now - previous.observedAt() > 60;
                // Any of these ends the hunt: m_213877_ is true, the hunter is in another level,
                // m_20280_ exceeds 512*512 (262144), or it is stale. clearHunt calls m_146870_ on
                // it, and nulling existing lets a new one be prepared below on this same tick.
                if (existing.m_213877_() || existing.m_9236_() != p.m_9236_() || existing.m_20280_(p) > 512.0 * 512.0 || stale) {
                    clearHunt(id);
                    existing = null;
                } else {
                    // Progress is rewritten only when the counter moves, so observedAt marks the
                    // last advance, and the 60 window measures how long the hunter has been
                    // frozen.
                    if (previous == null || previous.ticks() != existing.f_19797_) PROGRESS.put(id, new Progress(existing.f_19797_, now));
                    keepTicking(id, p.m_284548_(), existing.m_20183_());
                }
            }
            // keep at most four loaded hunters or prepared rendezvous points server-wide.
            if (value >= VoidPredatorRules.ARRIVAL && existing == null
                    && (APPROACHES.containsKey(id) || HUNTERS.size() + APPROACHES.size() < 4)) {
                Approach approach = APPROACHES.get(id);
                // The approach is kept unless it is missing, in another level, or more than 128
                // from the player (m_82557_ against 16384).
                if (approach == null || approach.level() != p.m_284548_()
                        || approach.position().m_82557_(p.m_20182_()) > 128.0 * 128.0) {
                    // Only the x and z of this reversed vector are used, and the height offset is
                    // fixed at +18. For an m_20154_ of (0, 0, 1), the approach is player + (0, 18,
                    // −72).
                    Vec3 behind = p.m_20154_().m_82541_().m_82490_(-72.0);
                    approach = new Approach(p.m_284548_(), p.m_20182_().m_82520_(behind.f_82479_, 18, behind.f_82481_));
                    APPROACHES.put(id, approach);
                }
                // keep even preparatory chunk costs inside the four-owner global budget.
                BlockPos spawnPos = BlockPos.m_274446_(approach.position());
                // The ticket moves to the spawn chunk before the m_143340_ test, and every tick
                // repeats both until the test passes.
                keepTicking(id, p.m_284548_(), spawnPos);
                VoidPredatorEntity created = null;
                if (p.m_284548_().m_143340_(spawnPos)) {
                    created = DeepSpaceEntities.VOID_PREDATOR.get().m_20615_(p.m_284548_());
                }
                if (created != null) {
                    // place the hunter at the approach point 72 blocks behind the player.
                    created.m_7678_(approach.position().f_82479_, approach.position().f_82480_, approach.position().f_82481_, 0F, 0F);
                    created.hunt(p);
                    // On success the approach turns into a hunter, so the budget count is
                    // unchanged, and progress starts from the hunter's current counter. On failure
                    // the new entity gets m_146870_, and a later tick retries.
                    if (p.m_284548_().m_7967_(created)) {
                        HUNTERS.put(id, created);
                        APPROACHES.remove(id);
                        PROGRESS.put(id, new Progress(created.f_19797_, p.m_284548_().m_46467_()));
                    } else {
                        created.m_146870_();
                        created = null;
                    }
                }
                existing = created;
            }
            // Counts only a hunter whose f_19797_ is above 0 and that m_6815_ returns for its
            // m_19879_, so one created on this tick does not count yet.
            boolean manifested = existing != null && existing.f_19797_ > 0 && p.m_284548_().m_6815_(existing.m_19879_()) == existing;
            // announce once when the real hunter is visible, not during preparation.
            boolean manifestedJustNow = manifested && ANNOUNCED.add(id);
            if (manifestedJustNow) {
                // both chat and the stinger are tied to the ANNOUNCED transition.
                p.m_213846_(Component.m_237113_("The lights are teeth. Get back to safe space!"));
                p.m_6330_(SoundEvents.f_215769_, SoundSource.HOSTILE, 2.0F, 0.45F);
            }
            // Sent on the announce tick and every 20 ticks. Before manifestation the value is
            // capped at 899, so exposure 1200 is sent as 899.
            if (manifestedJustNow || p.f_19797_ % 20 == 0)
                DeepSpaceNetwork.voidThreat(p, manifested ? value : Math.min(value, VoidPredatorRules.ARRIVAL - 1));
        } else {
            // Leaving the dead zone ends the hunt at once, while stored exposure drains by 8 per
            // tick. A 0 is sent on every tick while it drains and every 20 ticks afterwards.
            clearHunt(id);
            if (old > 0 || p.f_19797_ % 20 == 0) DeepSpaceNetwork.voidThreat(p, 0);
        }
    }

    /**
     * Keeps one ticket per player at the chunk holding position. A change of level or chunk first
     * releases the old ticket, then adds the new one immediately.
     */
    private static void keepTicking(UUID id, ServerLevel level, BlockPos position) {
        Anchor anchor = new Anchor(level, new ChunkPos(position));
        Anchor current = TICKETS.get(id);
        if (!anchor.equals(current)) {
            releaseTicket(id);
            TICKETS.put(id, anchor);
        }
        // refresh every 20 ticks, within the ticket's 60-tick lifetime, without add/remove churn every tick.
        if (!anchor.equals(current) || level.m_46467_() % 20 == 0) level.m_7726_().m_8387_(HUNT_TICKET, anchor.chunk(), 2, id);
    }

    private static void releaseTicket(UUID id) {
        Anchor old = TICKETS.remove(id);
        if (old != null) old.level().m_7726_().m_8438_(HUNT_TICKET, old.chunk(), 2, id);
    }

    /**
     * Calls m_146870_ on the hunter, then clears the approach, progress, announcement and ticket.
     * Exposure is left alone, so re-entering the dead zone resumes from it.
     */
    private static void clearHunt(UUID id) {
        VoidPredatorEntity old = HUNTERS.remove(id);
        if (old != null) old.m_146870_();
        APPROACHES.remove(id);
        PROGRESS.remove(id);
        ANNOUNCED.remove(id);
        releaseTicket(id);
    }

    @SubscribeEvent
    public static void voidDamage(LivingAttackEvent e) {
        // Cancels attacks on a player in SPACE whose source is DamageTypes.f_268724_, unless the
        // player's m_19880_ set holds "noeabosses.cosmic_death".
        if (e.getEntity() instanceof ServerPlayer p && p.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)
                && e.getSource().m_276093_(DamageTypes.f_268724_)
                && !p.m_19880_().contains("noeabosses.cosmic_death")) e.setCanceled(true);
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent e) {
        // Clears any state left from a previous session and sends a threat value of 0.
        if (e.getEntity() instanceof ServerPlayer p) {
            EXPOSURE.remove(p.m_20148_());
            clearHunt(p.m_20148_());
            DeepSpaceNetwork.voidThreat(p, 0);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
        EXPOSURE.remove(e.getEntity().m_20148_());
        clearHunt(e.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent e) {
        // The keys are copied because clearHunt removes from TICKETS during the loop. The lines
        // below sweep any entries that had no ticket.
        for (UUID id : new HashSet<>(TICKETS.keySet())) clearHunt(id);
        HUNTERS.values().forEach(Entity::m_146870_);
        HUNTERS.clear();
        APPROACHES.clear();
        PROGRESS.clear();
        ANNOUNCED.clear();
        EXPOSURE.clear();
    }
}
