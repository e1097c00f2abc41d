/*
 * Lends the fly and kicontrol skills to players below y 0 in HellService.OTHER_WORLD while the
 * Hell and flight settings are on, and withdraws them when that stops. level reports a level of 1
 * for either skill the player has not learned. activated records a marker in persistent data when
 * fly is switched on under that loan. Each server player tick and dimension change runs update,
 * which either releases the loan or makes sure both skill entries exist. Logout releases the loan,
 * and clones copy the marker so a respawn keeps it.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.network.S2C.ProgressionSyncS2C;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Lends flight to players below y 0 in the other world and takes it back once they leave. */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class HellFlight {
    private static final String BORROWED = "NoeaHellBorrowedFlight";

    /**
     * Besides the world and height checks, the player must pass m_6084_ and fail both m_5833_ and
     * m_20159_; a null player is never allowed.
     */
    public static boolean allowed(Player p) {
        return p != null && V1Config.value(V1Config.HELL) && V1Config.value(V1Config.HELL_FLIGHT) && p.m_9236_().m_46472_().equals(HellService.OTHER_WORLD) && p.m_20186_() < 0 && p.m_6084_() && !p.m_5833_() && !p.m_20159_();
    }

    public static int level(Player p, String skill, int learned) {
        // Only fly and kicontrol with a learned level below 1 are raised, so real levels pass
        // through unchanged, as does any value outside the allowed area.
        return learned < 1 && (skill.equals("fly") || skill.equals("kicontrol")) && allowed(p) ? 1 : learned;
    }

    public static void activated(ServerPlayer p, StatsData s) {
        // The marker is set only while fly is active and at least one of the two skills is still
        // unlearned.
        if (allowed(p) && s.getSkills().isSkillActive("fly") && needsLoan(s)) p.getPersistentData().m_128379_(BORROWED, true);
    }

    private static boolean needsLoan(StatsData s) {
        return s.getSkills().getSkillLevel("fly") < 1 || s.getSkills().getSkillLevel("kicontrol") < 1;
    }

    public static void update(ServerPlayer p) {
        if (!allowed(p)) {
            release(p);
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(stats -> {
            StatsData s = (StatsData) stats;
            boolean added = false;
            for (String name : new String[]{"fly", "kicontrol"}) {
                // Missing entries are created at level 0, and clients get a single sync only when
                // something was added.
                if (s.getSkills().getSkill(name) == null) { s.getSkills().setSkillLevel(name, 0); added = true; }
            }
            if (added) NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        });
    }

    private static void release(ServerPlayer p) {
        // Without the marker nothing was lent, so nothing is taken back.
        if (!p.getPersistentData().m_128471_(BORROWED)) return;
        p.getPersistentData().m_128473_(BORROWED);
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(stats -> {
            StatsData s = (StatsData) stats;
            // If the player has since learned both skills, fly stays on, although the marker has
            // already been cleared.
            if (!needsLoan(s)) return;
            s.getSkills().setSkillActive("fly", false);
            // The ability flags are cleared and pushed only for players who fail both m_7500_ and
            // m_5833_.
            if (!p.m_7500_() && !p.m_5833_()) { p.m_150110_().f_35936_ = false; p.m_150110_().f_35935_ = false; p.m_6885_(); }
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        });
    }

    /**
     * Only the END phase of a server player's tick triggers update.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e) { if (e.phase == TickEvent.Phase.END && e.player instanceof ServerPlayer p) update(p); }
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) { if (e.getEntity() instanceof ServerPlayer p) release(p); }
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e) { if (e.getEntity() instanceof ServerPlayer p) update(p); }
    @SubscribeEvent public static void clone(PlayerEvent.Clone e) { if (e.getOriginal().getPersistentData().m_128471_(BORROWED)) e.getEntity().getPersistentData().m_128379_(BORROWED, true); }

    private HellFlight() {}
}
