/*
 * Keeps players armed for the Hakai grab while they hold its equipped slot, and fires the grab
 * once a valid target is in reach. input handles the codes from HakaiHoldPacket: 0 arms after
 * checking the slot, readiness and cooldowns; 1 extends the expiry; 2 disarms. tick, driven by
 * HakaiGrabService.tick, drops entries that expire or lose a precondition and polls for a target
 * on even server ticks. When a start succeeds it charges Ki, sets the technique cooldown and syncs
 * stats. Ready state is broadcast, resent to new trackers and cleared on logout or dimension
 * change.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.techniques.KiAttackData;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import com.dragonminez.common.stats.techniques.Techniques;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class HakaiReadyService {
    /**
     * A second cooldown kept in the stats cooldowns; it is checked together with the persistent
     * NoeaHakaiGrabCooldown that HakaiGrabService.start writes, and either one blocks arming.
     */
    private static final String COOLDOWN = "TechniqueCooldown_noea_hakai_erasure_grab";
    private static final Map<UUID, Ready> ARMED = new HashMap<>();

    private static final class Ready {
        final ServerPlayer player;
        /**
         * Stored as Object and compared by identity to detect a level change; cancel uses it to
         * tell the old level's players that the player is no longer ready.
         */
        final Object level;
        final int slot;
        long expires;

        Ready(ServerPlayer p, int slot) { player = p; level = p.m_9236_(); this.slot = slot; renew(); }
        /**
         * Expiry is 30 server ticks ahead and only action 1 renews it: armed at tick 500 it lapses
         * at 530 unless a refresh arrives first.
         */
        void renew() { expires = player.f_8924_.m_129921_() + 30L; }
    }

    public static boolean armed(Entity p) { return ARMED.containsKey(p.m_20148_()); }
    private static StatsData stats(ServerPlayer p) { return StatsProvider.get(StatsCapability.INSTANCE, p).orElse(null); }
    /**
     * Returns non-null only when slot 0–7 holds this technique id and its unlocked entry is
     * KiAttackData; null makes input reject the arm and makes tick cancel.
     */
    private static KiAttackData assigned(StatsData s, int slot) {
        if (s == null || slot < 0 || slot >= 8) return null;
        Techniques t = s.getTechniques();
        return "noea_hakai_erasure_grab".equals(t.getEquippedSlots()[slot])
                && t.getUnlockedTechniques().get("noea_hakai_erasure_grab") instanceof KiAttackData k ? k : null;
    }

    /**
     * Needs both HAKAI_GRAB and HAKAI_GRAB_HOLD, kicontrol above 0, power release of 5 or more, no
     * charge or ki fire in progress, and no engagement in any grab, clash or close-combat service;
     * it is checked on arming and on every tick.
     */
    private static boolean allowed(ServerPlayer p, StatsData s) {
        return s != null && V1Config.value(V1Config.HAKAI_GRAB) && V1Config.value(V1Config.HAKAI_GRAB_HOLD)
                && p.m_6084_() && !p.m_213877_() && !p.m_5833_() && !p.m_20159_()
                && p.m_21205_().m_41619_() && s.getStatus().isHasCreatedCharacter()
                && !s.getStatus().isStunned() && !s.getStatus().isBlocking()
                && s.getSkills().getSkillLevel("kicontrol") > 0
                && s.getResources().getPowerRelease() >= 5
                && !s.getTechniques().isTechniqueChargeActive() && !s.getTechniques().isTechniqueCharging()
                && !TechniqueDispatcher.isFiringKiAttack(p)
                && !HakaiGrabService.busy(p) && !GrabService.isBusy(p)
                && !FlyClashService.isCommitted(p) && !CloseRangeCombatService.isCommitted(p)
                && DestroyerRoleService.canResolveHakaiProjectile(p);
    }

    private static boolean cooldown(ServerPlayer p, StatsData s) {
        return p.getPersistentData().m_128454_("NoeaHakaiGrabCooldown") > p.m_9236_().m_46467_()
                || s.getCooldowns().hasCooldown(COOLDOWN);
    }

    /**
     * Actions 2 and 1 act only on an entry for the same slot, refresh also needs the same level,
     * and action 0 is ignored while already armed.
     */
    public static void input(ServerPlayer p, int action, int slot) {
        Ready old = ARMED.get(p.m_20148_());
        if (action == 2) {
            if (old != null && old.slot == slot) cancel(p);
            return;
        }
        if (action == 1) {
            if (old != null && old.slot == slot && old.level == p.m_9236_()) old.renew();
            return;
        }
        if (action != 0 || old != null) return;
        StatsData s = stats(p);
        // A rejected arm sends false only to the requesting player, while a successful arm is
        // broadcast; arming also fails when f_36096_ differs from f_36095_.
        if (assigned(s, slot) == null || !allowed(p, s) || p.f_36096_ != p.f_36095_) {
            DeepSpaceNetwork.hakaiReady(p, new HakaiReadyPacket(p.m_20148_(), false));
            return;
        }
        if (cooldown(p, s)) {
            p.m_5661_(Component.m_237113_("Hakai Erasure Grab is recharging."), true);
            DeepSpaceNetwork.hakaiReady(p, new HakaiReadyPacket(p.m_20148_(), false));
            return;
        }
        // Selecting the slot here keeps tick's getSelectedSlot check true; if the player later
        // selects another slot, tick cancels the entry.
        s.getTechniques().selectSlot(slot);
        ARMED.put(p.m_20148_(), new Ready(p, slot));
        DeepSpaceNetwork.broadcastHakaiReady(p, true);
    }

    /**
     * Safe to call when not armed; if the player has since left the level recorded at arming,
     * players there are also told false directly.
     */
    public static void cancel(ServerPlayer p) {
        Ready previous = ARMED.remove(p.m_20148_());
        if (previous != null) {
            DeepSpaceNetwork.broadcastHakaiReady(p, false);
            if (previous.level != p.m_9236_() && previous.level instanceof ServerLevel old) {
                for (ServerPlayer viewer : old.m_6907_())
                    DeepSpaceNetwork.hakaiReady(viewer, new HakaiReadyPacket(p.m_20148_(), false));
            }
        }
    }

    public static void tick() {
        if (ARMED.isEmpty()) return;
        for (Ready r : List.copyOf(ARMED.values())) {
            ServerPlayer p = r.player;
            StatsData s = stats(p);
            KiAttackData technique = assigned(s, r.slot);
            // Any failed condition, including expiry or a changed selected slot, disarms at once.
            if (r.level != p.m_9236_() || p.f_8924_.m_129921_() >= r.expires || technique == null
                    || !allowed(p, s) || cooldown(p, s) || s.getTechniques().getSelectedSlot() != r.slot
                    || p.f_36096_ != p.f_36095_) { cancel(p); continue; }

            // Look for a target only every other tick.
            if ((p.f_8924_.m_129921_() & 1) != 0) continue;
            // With no available target the entry stays armed and is retried on the next even tick
            // until it expires.
            LivingEntity target = HakaiGrabService.target(p);
            if (!HakaiGrabService.availableTarget(p, target)) continue;

            // Ki and the technique cooldown are only spent once the grab actually starts.
            double cost = p.m_7500_() ? 0.0
                    : Math.max(0L, Math.round(technique.getCalculatedCost(s) * s.getKiAttackCostModifier()));
            if (!Double.isFinite(cost) || s.getResources().getCurrentEnergy() < cost) {
                p.m_5661_(Component.m_237113_("Not enough Ki for Hakai Erasure Grab."), true);
                cancel(p);
                continue;
            }
            // readied is true, so start skips the animation; energy and the technique cooldown are
            // charged only when start succeeds.
            if (HakaiGrabService.start(p, true)) {
                s.getResources().removeEnergy((float) cost);
                s.getCooldowns().setCooldown(COOLDOWN, V1Config.value(V1Config.HAKAI_GRAB_COOLDOWN));
                NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
            }
            // Reached after every start attempt, so a failed start also disarms rather than
            // retrying.
            cancel(p);
        }
    }

    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent event) { if (event.getEntity() instanceof ServerPlayer p) cancel(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent event) { if (event.getEntity() instanceof ServerPlayer p) cancel(p); }
    /**
     * A player who starts tracking an armed player is sent the ready state, since the earlier
     * broadcast may not have reached them.
     */
    @SubscribeEvent public static void tracking(PlayerEvent.StartTracking event) {
        if (event.getEntity() instanceof ServerPlayer viewer && event.getTarget() instanceof ServerPlayer p && armed(p))
            DeepSpaceNetwork.hakaiReady(viewer, new HakaiReadyPacket(p.m_20148_(), true));
    }
    /**
     * Called from HakaiGrabService.stop; it sends no packets.
     */
    public static void clear() { ARMED.clear(); }
    private HakaiReadyService() {}
}
