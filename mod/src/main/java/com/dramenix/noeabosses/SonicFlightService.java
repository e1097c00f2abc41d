/*
 * Runs a server-side, per-player tiered high-speed flight mode that client packets drive and each
 * player tick keeps alive. input() handles the packet actions: 8 refreshes or drops an input
 * heartbeat, and 9 presses a gesture that raises the tier after eligibility, path clearance and an
 * up-front energy and stamina charge. Actions 10 and 11 release or cancel the gesture. tick()
 * keeps a tier only while eligibility, a heartbeat under 15 ticks old, an unchanged flight mode, a
 * movement budget, clearance and periodic payments all hold, and records why it stopped otherwise.
 * Records live in a UUID-keyed static map capped at 256 entries, and every change is pushed to
 * tracking clients through sync().
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.common.combat.logic.player.PlayerAttackHelper;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.SkillsConfig;
import com.dragonminez.common.init.EntityAttributes;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.server.util.GravityLogic;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class SonicFlightService {
    private static final Map<UUID, Flight> FLIGHTS = new HashMap<>();
    /**
     * Incremented on every sync across all players, so each state tag sent carries a strictly
     * increasing number.
     */
    private static long serial;

    /**
     * Per-player record; tier 0 means inactive, but the record is kept so the gesture, heartbeat
     * and idle timer survive between activations.
     */
    private static final class Flight {
        final SonicFlightPolicy.Gesture gesture = new SonicFlightPolicy.Gesture();
        final String dimension;
        final int entityId;
        int tier;
        int mode;
        /**
         * Starts far enough back that the 15-tick heartbeat check fails until an action 8 packet
         * with flag bit 1 sets it to the current time.
         */
        long context = -100L;
        long last;
        long paid;
        long touched;
        long entered;
        double speed;
        /**
         * Distance allowance for one tick's travel: refilled by 6 per elapsed tick, capped at 18,
         * and reset to 18 on each tier change.
         */
        double movementBudget = 18.0;
        Vec3 position;
        String stopReason = "none";
        Flight(ServerPlayer player) {
            // Dimension and entity id are fixed at creation; a later mismatch makes state() and
            // tick() discard the record.
            dimension = player.m_9236_().m_46472_().m_135782_().toString();
            entityId = player.m_19879_();
            position = player.m_20182_();
            touched = player.m_9236_().m_46467_();
        }
    }

    public static int tier(ServerPlayer player) {
        Flight flight = FLIGHTS.get(player.m_20148_());
        return flight == null ? 0 : flight.tier;
    }

    public static String stopReason(ServerPlayer player) {
        Flight flight = FLIGHTS.get(player.m_20148_());
        return flight == null ? "no flight" : flight.stopReason;
    }

    /**
     * The highest tier is the number of cost entries configured for the "fly" skill, or 0 when
     * that skill has no cost entry.
     */
    public static int maximum() {
        SkillsConfig.SkillCosts costs = ConfigManager.getSkillsConfig().getSkillCosts("fly");
        return costs == null ? 0 : costs.getCosts().size();
    }

    /**
     * Every condition must hold. This is checked before any packet other than release or cancel,
     * and on every active tick, so any single failure ends the flight. It requires the player to
     * be alive, airborne and out of fluids, to have fly skill level 8 or more, and to have no
     * charge, stun, block or competing movement service active.
     */
    public static boolean eligible(ServerPlayer player) {
        StatsData data = SensePowerResolver.stats(player);
        return player.m_6084_() && !player.m_5833_() && !player.m_20096_()
                && !player.m_20072_() && !player.m_20077_() && !player.m_6117_()
                && player.f_36096_ == player.f_36095_ && !UniverseMovement.exclusive(player)
                && !AtmosphereTravelService.active(player) && !StepVanishService.actionLocked(player)
                && data != null && data.isDataLoaded() && data.getStatus().isHasCreatedCharacter()
                && AerialCombatService.flying(data) && data.getSkills().getSkillLevel("fly") >= 8
                && !data.getStatus().isStunned() && !data.getStatus().isBlocking() && !data.getStatus().isChargingKi()
                && !data.getStatus().isActionCharging() && !data.getTechniques().isTechniqueCharging()
                && !data.getTechniques().isTechniqueChargeActive() && !PlayerAttackHelper.isKiWeaponActive(player)
                && !GravityLogic.isFlightHardStopped(player);
    }

    /**
     * Worked example: a fly-speed attribute of .7 gives ratio 2, a flight mode other than 1 gives
     * 1.05, and fly level 10 gives 1 + 2 = 3, so native_ = 1.05 × 3 × 2 = 6.3. A missing or
     * non-positive attribute gives ratio 1, and other ratios are clamped to .25–4. The policy
     * result is then scaled by the gravity fly factor clamped to 0–1.
     */
    public static double speed(ServerPlayer player, int tier) {
        StatsData data = SensePowerResolver.stats(player);
        if (data == null) {
            return 0;
        }
        double attribute = player.m_21204_().m_22171_(EntityAttributes.FLY_SPEED.get())
                ? player.m_21133_(EntityAttributes.FLY_SPEED.get()) : 0;
        double ratio = attribute <= 0 ? 1 : Math.max(.25, Math.min(4, attribute / .35));
        double native_ = (data.getStatus().getFlightMode() == 1
                ? ConfigManager.getCombatConfig().getCombatFlySprintSpeed().doubleValue()
                : 1.05) * (1 + .2 * data.getSkills().getSkillLevel("fly")) * ratio;
        double base = SonicFlightPolicy.speed(tier, native_, V1Config.value(V1Config.SONIC_SPEED),
                V1Config.value(V1Config.DOUBLE_BREAK_SPEED));
        return base * Math.max(0, Math.min(1, GravityLogic.getFlyFactor(player)));
    }

    /**
     * Drops a stale record after stopping it. A new record is only created while fewer than 256
     * exist, so this can return null and callers must skip the packet.
     */
    private static Flight state(ServerPlayer player) {
        Flight flight = FLIGHTS.get(player.m_20148_());
        if (flight != null && (!flight.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())
                || flight.entityId != player.m_19879_())) {
            stop(player);
            FLIGHTS.remove(player.m_20148_());
            flight = null;
        }
        if (flight == null && FLIGHTS.size() < 256) {
            flight = new Flight(player);
            FLIGHTS.put(player.m_20148_(), flight);
        }
        return flight;
    }

    public static void input(ServerPlayer player, UniverseCombatNetwork.Input packet) {
        Flight flight = state(player);
        if (flight == null) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        // Any packet counts as activity, which keeps an inactive record from expiring in tick().
        flight.touched = now;
        // Release is handled before the eligibility check, so it always reaches the gesture.
        if (packet.action() == UniverseCombatNetwork.SONIC_UP) {
            flight.gesture.release();
            return;
        }
        if (packet.action() == UniverseCombatNetwork.SONIC_STOP) {
            stop(player);
            flight.gesture.release();
            flight.gesture.cancel(now);
            flight.context = -100L;
            return;
        }
        if (!eligible(player)) {
            stop(player);
            flight.gesture.cancel(now);
            return;
        }
        // Flag bit 1 set refreshes the heartbeat; an action 8 packet without it stops the flight.
        if (packet.action() == UniverseCombatNetwork.SONIC_CONTEXT) {
            if ((packet.flags() & 1) != 0) {
                flight.context = now;
            } else {
                stop(player);
            }
            return;
        }
        if (packet.action() != UniverseCombatNetwork.SONIC_DOWN) {
            return;
        }
        // A press needs a heartbeat from at most 15 ticks ago, and the low two flag bits must
        // equal the current tier. For example, at tier 1 only flags whose low bits are 1 are
        // accepted, so a repeated press meant for the previous tier is rejected.
        if (now - flight.context > 15 || (packet.flags() & 3) != flight.tier) {
            flight.gesture.cancel(now);
            return;
        }
        if (!flight.gesture.press(now)) {
            return;
        }
        // eligible() has already required the stats to be present and loaded.
        int next = SonicFlightPolicy.nextTier(flight.tier, SensePowerResolver.stats(player)
                .getSkills().getSkillLevel("fly"), maximum());
        double target = speed(player, next);
        if (next == 0 || target <= 0) {
            return;
        }
        // Entry requires the probed path to allow the full target speed, within .001, and not to
        // be still loading.
        SonicFlightMotion.Clearance clearance = SonicFlightMotion.clearance(player, player.m_20154_(), target);
        if (clearance.loading() || clearance.speed() + .001 < target) {
            return;
        }
        // The entry cost is 4% of max energy and 2% of max stamina for tier 1, and 7% and 3% for
        // higher tiers.
        if (!pay(player, next == 1 ? .04 : .07, next == 1 ? .02 : .03)) {
            return;
        }
        // Commit the new tier. The timestamps reset here start the tick loop's movement and
        // payment windows from this tick.
        flight.tier = next;
        flight.stopReason = "none";
        flight.movementBudget = 18;
        flight.entered = now;
        flight.mode = SensePowerResolver.stats(player).getStatus().getFlightMode();
        flight.speed = target;
        flight.position = player.m_20182_();
        flight.last = now;
        flight.paid = now;
        flight.gesture.activated(now);
        sync(player, flight);
        UniversePressureNetwork.emit(player, player.m_20191_().m_82399_(),
                player.m_20154_(), next, 1);
    }

    /**
     * Each charge is a fraction of the maximum with a floor of 1. For example, max energy 500 at
     * .04 costs 20, while max energy 10 costs 1. Nothing is deducted unless both amounts are
     * finite and affordable, so energy and stamina are taken together or not at all.
     */
    private static boolean pay(ServerPlayer player, double energy, double stamina) {
        StatsData data = SensePowerResolver.stats(player);
        if (data == null) {
            return false;
        }
        double e = Math.max(1, data.getMaxEnergy() * energy);
        double s = Math.max(1, data.getMaxStamina() * stamina);
        if (!Double.isFinite(e) || !Double.isFinite(s) || !Float.isFinite(data.getResources().getCurrentEnergy())
                || !Float.isFinite(data.getResources().getCurrentStamina())
                || data.getResources().getCurrentEnergy() < e || data.getResources().getCurrentStamina() < s) {
            return false;
        }
        data.getResources().removeEnergy((float) e);
        data.getResources().removeStamina((float) s);
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
        return true;
    }

    public static void stop(ServerPlayer player) {
        stop(player, "external action or input");
    }

    /**
     * The gesture and heartbeat are always cleared, even when no tier is active. Only an active
     * tier records the reason, zeroes velocity (unless UniverseMovement has exclusive control),
     * clears momentum and syncs.
     */
    private static void stop(ServerPlayer player, String reason) {
        Flight flight = FLIGHTS.get(player.m_20148_());
        if (flight == null) {
            return;
        }
        flight.gesture.cancel(player.m_9236_().m_46467_());
        flight.context = -100L;
        if (flight.tier == 0) {
            return;
        }
        flight.stopReason = reason;
        flight.tier = 0;
        flight.speed = 0;
        if (!UniverseMovement.exclusive(player)) {
            player.m_20256_(Vec3.f_82478_);
        }
        clearMomentum(player);
        sync(player, flight);
    }

    /**
     * Zeroes the stored speed and momentum keys and sets the stored last position to the current
     * one, so no leftover movement remains after a stop.
     */
    private static void clearMomentum(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.m_128347_("dmz_server_speed", 0);
        data.m_128347_("dmz_momentum_x", 0);
        data.m_128347_("dmz_momentum_y", 0);
        data.m_128347_("dmz_momentum_z", 0);
        data.m_128347_("dmz_last_x", player.m_20185_());
        data.m_128347_("dmz_last_y", player.m_20186_());
        data.m_128347_("dmz_last_z", player.m_20189_());
    }

    private static void sync(ServerPlayer player, Flight flight) {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Kind", 2);
        tag.m_128359_("Dimension", player.m_9236_().m_46472_().m_135782_().toString());
        tag.m_128362_("Source", player.m_20148_());
        tag.m_128405_("Entity", player.m_19879_());
        tag.m_128356_("Serial", ++serial);
        tag.m_128356_("Now", player.m_9236_().m_46467_());
        tag.m_128356_("Entered", flight.entered);
        tag.m_128405_("Tier", flight.tier);
        tag.m_128347_("Speed", flight.speed);
        tag.m_128379_("Trail", FlightTrailSettings.isEnabled(player));
        tag.m_128379_("Aura", FlightTrailSettings.isDashAuraEnabled(player));
        UniverseCombatNetwork.trackedState(player, tag);
    }

    /**
     * Lowest priority makes this run after other handlers for the same event; only the END phase
     * of server players is handled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void tick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        Flight flight = FLIGHTS.get(player.m_20148_());
        if (flight == null) {
            return;
        }
        long now = player.m_9236_().m_46467_();
        if (!flight.dimension.equals(player.m_9236_().m_46472_().m_135782_().toString())
                || flight.entityId != player.m_19879_()) {
            stop(player);
            FLIGHTS.remove(player.m_20148_());
            return;
        }
        // An inactive record is dropped after 600 ticks without any input packet.
        if (flight.tier == 0) {
            if (now - flight.touched > 30 * 20) {
                FLIGHTS.remove(player.m_20148_());
            }
            return;
        }
        if (!eligible(player)) {
            stop(player, "flight state");
            return;
        }
        if (now - flight.context > 15) {
            stop(player, "input heartbeat expired");
            return;
        }
        if (SensePowerResolver.stats(player).getStatus().getFlightMode() != flight.mode) {
            stop(player, "flight mode changed");
            return;
        }
        // Example: the budget is 13 after a 5-block move, and one tick later it refills to min(18,
        // 19) = 18. A 20-block jump in a single tick exceeds 18.01 and stops the flight.
        double travelled = player.m_20182_().m_82554_(flight.position);
        flight.movementBudget = Math.min(18, flight.movementBudget + 6L * Math.max(0L, now - flight.last));
        if (!Double.isFinite(travelled) || travelled > flight.movementBudget + .01) {
            stop(player, "position correction");
            return;
        }
        flight.movementBudget -= travelled;
        flight.position = player.m_20182_();
        flight.last = now;
        double target = speed(player, flight.tier);
        SonicFlightMotion.Clearance clearance = SonicFlightMotion.clearance(player, player.m_20154_(), target);
        // The speed is limited by clearance. Below .04 the flight stops, unless the path is still
        // loading, in which case it continues slowly.
        target = clearance.speed();
        if (target < .04 && !clearance.loading()) {
            stop(player, "solid obstacle");
            return;
        }
        // Every 10 ticks the flight costs 1.5% energy and .7% stamina at tier 1, or 2.5% and 1.2%
        // above it. The payment time only advances after a successful charge.
        if (now - flight.paid >= 10 && !pay(player, flight.tier == 1 ? .015 : .025, flight.tier == 1 ? .007 : .012)) {
            stop(player, "resources exhausted");
            return;
        }
        if (now - flight.paid >= 10) {
            flight.paid = now;
        }
        // Clients are resynced when the speed moves by more than .01, and otherwise every 5 ticks
        // as a keepalive.
        boolean changed = Math.abs(flight.speed - target) > .01;
        flight.speed = target;
        if (changed || now % 5 == 0) {
            sync(player, flight);
        }
    }

    @SubscribeEvent
    public static void dimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player);
            FLIGHTS.remove(player.m_20148_());
        }
    }

    @SubscribeEvent
    public static void logout(final PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            stop(player);
            FLIGHTS.remove(player.m_20148_());
        }
    }

    /**
     * Records are cleared without stop(), so no velocity or momentum reset is applied at shutdown.
     */
    @SubscribeEvent
    public static void shutdown(final ServerStoppingEvent event) {
        FLIGHTS.clear();
    }

    private SonicFlightService() {
    }
}
