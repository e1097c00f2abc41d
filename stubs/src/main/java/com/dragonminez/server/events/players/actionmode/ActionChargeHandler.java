// Stand-in for the host mod's action charge: while the action key is held the selected action charges to 100 in a second; a charged form action takes the next form, a charged Fusion dances with a player nearby who has charged theirs, the last to finish leading
package com.dragonminez.server.events.players.actionmode;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.StatsSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import com.dragonminez.common.stats.extras.ActionMode;
import com.dragonminez.server.util.FusionLogic;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class ActionChargeHandler {
    private static final int FULL_CHARGE = 100;
    private static final int CHARGE_PER_TICK = 5;
    /** How near the partners of a dance stand, in blocks. */
    private static final double DANCE_RANGE = 5.0D;
    private static final FormModeHandler FORM_MODE = new FormModeHandler();

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, player).orElse(null);
        if (stats == null || !stats.getStatus().isActionCharging() || stats.getResources().getActionCharge() >= FULL_CHARGE) return;
        boolean form = stats.getStatus().getSelectedAction() == ActionMode.FORM;
        if (form && !FORM_MODE.canCharge(player, stats)) return;
        stats.getResources().setActionCharge(Math.min(FULL_CHARGE, stats.getResources().getActionCharge() + CHARGE_PER_TICK));
        if (stats.getResources().getActionCharge() < FULL_CHARGE) return;
        if (form) FormModeHandler.attemptTransform(player, stats);
        NetworkHandler.sendToPlayer(new StatsSyncS2C(player), player);
        if (!fusionCharged(stats)) return;
        for (ServerPlayer partner : player.f_8924_.m_6846_().m_11314_()) {
            StatsData partnerStats = StatsProvider.get(StatsCapability.INSTANCE, partner).orElse(null);
            if (partner != player && partner.m_9236_() == player.m_9236_() && partner.m_20280_(player) <= DANCE_RANGE * DANCE_RANGE && fusionCharged(partnerStats)) {
                FusionLogic.executeMetamoru(player, partner, stats, partnerStats);
                return;
            }
        }
    }

    /** Powered up to the full with Fusion selected, and not fused already. */
    private static boolean fusionCharged(StatsData stats) {
        return stats != null && stats.getStatus().getSelectedAction() == ActionMode.FUSION && stats.getStatus().isActionCharging()
                && stats.getResources().getActionCharge() >= FULL_CHARGE && !stats.getStatus().isFused();
    }
}
