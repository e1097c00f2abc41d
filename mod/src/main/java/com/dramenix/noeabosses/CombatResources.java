/*
 * Charges combat actions against the stamina and Ki in the player's StatsData. strike prices a
 * light, heavy or finisher hit, and fractions prices other actions as shares of maximum reserves.
 * Both go through pay, which rounds up, refuses what cannot be afforded, deducts inside a
 * CombatDiagnostics scope and sends a resource sync. beginHit and endHit mark, per thread, the
 * stats whose hit cost is already paid, so prepaid can report it; every beginHit needs a matching
 * endHit on the same thread, or the mark lingers.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ResourceSyncS2C;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Resources;

import net.minecraft.server.level.ServerPlayer;

public final class CombatResources {
    private static final ThreadLocal<StatsData> PREPAID = new ThreadLocal<>();

    public static boolean prepaid(StatsData stats) {
        // An identity comparison, true only for the same StatsData instance that beginHit stored
        // on this thread.
        return PREPAID.get() == stats;
    }

    static void beginHit(ServerPlayer player) {
        PREPAID.set(SensePowerResolver.stats(player));
    }

    static void endHit() {
        PREPAID.remove();
    }

    public static double lightCost(double nativeCost, double maximum, double ceiling) {
        // Invalid inputs price the hit at infinity, which pay then rejects as non-finite.
        if (!Double.isFinite(nativeCost) || !Double.isFinite(maximum) || maximum <= 0.0)
            return Double.POSITIVE_INFINITY;
        // Takes 18% of the native cost, caps it at ceiling times maximum, then floors it at 0.3%
        // of maximum and at 0.25; native 20, maximum 200 and ceiling 0.012 give min(2.4, 3.6) =
        // 2.4.
        return Math.max(0.25, Math.max(maximum * 0.003, Math.min(maximum * ceiling, nativeCost * 0.18)));
    }

    static boolean strike(ServerPlayer player, int branch) {
        StatsData stats = SensePowerResolver.stats(player);
        if (stats == null) return false;
        // Branch 0 is a light hit, 1 is heavy, and any other value is priced as a finisher.
        double amount = branch == 0
                ? lightCost(stats.getStaminaPerHit(), stats.getMaxStamina(),
                CombatExchangeConfig.LIGHT_COST.get())
                : stats.getMaxStamina() * (branch == 1 ? CombatExchangeConfig.HEAVY_COST.get() : CombatExchangeConfig.FINISHER_COST.get());
        // Strikes never cost Ki.
        return pay(player, "strike:" + branch, amount, 0.0);
    }

    static boolean fractions(ServerPlayer player, String action, double stamina, double ki) {
        StatsData stats = SensePowerResolver.stats(player);
        return stats != null && pay(player, action, stats.getMaxStamina() * stamina, stats.getMaxEnergy() * ki);
    }

    private static boolean pay(ServerPlayer player, String action, double stamina, double ki) {
        StatsData stats = SensePowerResolver.stats(player);
        if (stats == null) return false;
        // Costs round up to the next quarter, e.g. 2.41 becomes 2.5; a Ki cost of zero skips
        // removeEnergy.
        float cost = (float) (Math.ceil(stamina * 4.0) / 4.0), energy = (float) (Math.ceil(ki * 4.0) / 4.0);
        Resources resources = stats.getResources();
        // Reject non-finite or negative costs, non-finite reserves, and costs the player cannot afford.
        if (!Float.isFinite(cost) || !Float.isFinite(energy) || cost < 0.0F || energy < 0.0F
                || !Float.isFinite(resources.getCurrentStamina()) || !Float.isFinite(resources.getCurrentEnergy())
                || resources.getCurrentStamina() < cost || resources.getCurrentEnergy() < energy) {
            CombatDiagnostics.record(player, "reject", "resources:" + action);
            return false;
        }
        // The scope names the action while reserves are removed and is cleared in finally even if
        // a removal throws.
        CombatDiagnostics.scope(action);
        try {
            resources.removeStamina(cost);
            if (energy > 0.0F) resources.removeEnergy(energy);
        } finally {
            CombatDiagnostics.scope(null);
        }
        CombatDiagnostics.record(player, "commit", action + " stamina=" + cost + " ki=" + energy);
        // A sync is sent only after a successful deduction.
        NetworkHandler.sendToPlayer(new ResourceSyncS2C(player), player);
        return true;
    }

    private CombatResources() {
    }
}
