// Stand-in for the host mod's fusion logic: posts its fusion event, then marks two players fused (leader, partner, kind) and unmarks them when the fusion ends;
// a Metamoru needs the leader's fusion skill and a power gap within the configured threshold, and lasts longer with the skill's level
package com.dragonminez.server.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.events.DMZEvent;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;

public class FusionLogic {
    /** The fusion event comes first: a listener that cancels it keeps the two apart. */
    private static boolean fuse(ServerPlayer leader, ServerPlayer partner, StatsData leaderStats, StatsData partnerStats, String type) {
        if (leaderStats.getStatus().isFused() || partnerStats.getStatus().isFused()) return false;
        if (MinecraftForge.EVENT_BUS.post(new DMZEvent.FusionEvent(leader, partner, DMZEvent.FusionEvent.FusionType.valueOf(type)))) return false;
        mark(leaderStats, partner.m_20148_(), true, type, leader.m_7755_().getString() + partner.m_7755_().getString());
        mark(partnerStats, leader.m_20148_(), false, type, leaderStats.getStatus().getFusionName());
        return true;
    }

    private static void mark(StatsData stats, UUID partner, boolean leader, String type, String name) {
        stats.getStatus().setFused(true);
        stats.getStatus().setFusionLeader(leader);
        stats.getStatus().setFusionPartnerUUID(partner);
        stats.getStatus().setFusionType(type);
        stats.getStatus().setFusionName(name);
    }

    public static boolean executeMetamoru(ServerPlayer leader, ServerPlayer partner, StatsData leaderStats, StatsData partnerStats) {
        String blocker = metamoruBlocker(leaderStats, partnerStats);
        int level = leaderStats.getSkills().getSkillLevel("fusion");
        int maximum = leaderStats.getSkills().getMaxSkillLevel("fusion");
        if (blocker == null && level <= 0) blocker = "You need the Fusion skill for a Metamoru fusion.";
        if (blocker != null) {
            leader.m_213846_(Component.m_237113_(blocker));
            return false;
        }
        if (!fuse(leader, partner, leaderStats, partnerStats, "METAMORU")) return false;
        int timer = ConfigManager.getServerConfig().getGameplay().getFusionDurationSeconds() * 20 * Math.min(level, Math.max(1, maximum)) / Math.max(1, maximum);
        leaderStats.getStatus().setFusionTimer(timer);
        partnerStats.getStatus().setFusionTimer(timer);
        return true;
    }

    /** Refuses when the weaker fighter's power falls short of the stronger's by more than the threshold's share (a threshold of 0 sets no limit). */
    private static String metamoruBlocker(StatsData leaderStats, StatsData partnerStats) {
        Double threshold = ConfigManager.getServerConfig().getGameplay().getMetamoruFusionThreshold();
        double stronger = Math.max(leaderStats.getBattlePowerExact(), partnerStats.getBattlePowerExact());
        double weaker = Math.min(leaderStats.getBattlePowerExact(), partnerStats.getBattlePowerExact());
        if (threshold == null || threshold <= 0.0D || stronger <= 0.0D || (stronger - weaker) / stronger <= threshold) return null;
        return "Your powers are too far apart for a Metamoru fusion.";
    }

    public static boolean executePothala(ServerPlayer leader, ServerPlayer partner, StatsData leaderStats, StatsData partnerStats) {
        return fuse(leader, partner, leaderStats, partnerStats, "POTHALA");
    }

    public static void endFusion(ServerPlayer player, StatsData stats, boolean notify) {
        UUID partnerId = stats.getStatus().getFusionPartnerUUID();
        ServerPlayer partner = partnerId == null ? null : player.f_8924_.m_6846_().m_11259_(partnerId);
        clear(stats);
        if (partner != null) StatsProvider.get(StatsCapability.INSTANCE, partner).ifPresent(FusionLogic::clear);
    }

    private static void clear(StatsData stats) {
        stats.getStatus().setFused(false);
        stats.getStatus().setFusionLeader(false);
        stats.getStatus().setFusionPartnerUUID(null);
        stats.getStatus().setFusionType("");
        stats.getStatus().setFusionName("");
        stats.getStatus().setFusionTimer(0);
    }
}
