/*
 * Lends the fly and kicontrol skills to players in Hell who have not learned them. It records the
 * loan in persistent data so it can be withdrawn later. level() reports an effective level of 1
 * while lending is allowed. update() ensures both skills exist every tick. release() turns flight
 * off only if a loan was flagged and is still needed. The flag is copied across player clones, so
 * it survives until the player leaves Hell, fails a check or logs out.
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

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class HellFlight {
    private static final String BORROWED = "NoeaHellBorrowedFlight";

    /**
     * Requires a non-null player, both HELL and HELL_FLIGHT config switches, presence in Hell and
     * three player-state checks.
     */
    public static boolean allowed(Player p) {
        return p != null && V1Config.value(V1Config.HELL) && V1Config.value(V1Config.HELL_FLIGHT) && OtherworldCompatibility.inHell(p) && p.m_6084_() && !p.m_5833_() && !p.m_20159_();
    }

    /**
     * Example: learned 0 for "fly" while allowed gives 1, and learned 3 gives 3. Other skills
     * always return their learned level.
     */
    public static int level(Player p, String skill, int learned) {
        return learned < 1 && (skill.equals("fly") || skill.equals("kicontrol")) && allowed(p) ? 1 : learned;
    }

    /**
     * Flags the loan only when flight is actually switched on and at least one of the two skills
     * is below level 1.
     */
    public static void activated(ServerPlayer p, StatsData s) {
        if (allowed(p) && s.getSkills().isSkillActive("fly") && needsLoan(s))
            p.getPersistentData().m_128379_(BORROWED, true);
    }

    private static boolean needsLoan(StatsData s) {
        return s.getSkills().getSkillLevel("fly") < 1 || s.getSkills().getSkillLevel("kicontrol") < 1;
    }

    public static void update(ServerPlayer p) {
        if (!allowed(p)) {
            release(p);
            return;
        }
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(given -> {
            StatsData s = (StatsData) given; boolean added = false;
            // Missing skills are created at level 0, so level() can lift them to 1. A sync is sent
            // only when something was added.
            for (String name : new String[]{"fly", "kicontrol"})
                if (s.getSkills().getSkill(name) == null) {
                    s.getSkills().setSkillLevel(name, 0); added = true;
                }
            if (added) NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        });
    }

    private static void release(ServerPlayer p) {
        // Without the flag nothing is undone, so players who learned flight themselves keep it.
        if (!p.getPersistentData().m_128471_(BORROWED)) return;
        p.getPersistentData().m_128473_(BORROWED);
        StatsProvider.get(StatsCapability.INSTANCE, p).ifPresent(given -> {
            // If both skills have since reached level 1, the loan is no longer needed and flight
            // is left on.
            StatsData s = (StatsData) given; if (!needsLoan(s)) return;
            s.getSkills().setSkillActive("fly", false);
            // Ability changes are skipped for players failing either mode check, and a progression
            // sync follows in every case.
            if (!p.m_7500_() && !p.m_5833_()) {
                p.m_150110_().f_35936_ = false; p.m_150110_().f_35935_ = false; p.m_6885_();
            }
            NetworkHandler.sendToTrackingEntityAndSelf(new ProgressionSyncS2C(p), p);
        });
    }

    /**
     * Runs every END-phase tick with no throttle, so the checks in allowed stay cheap.
     */
    @SubscribeEvent public static void tick(TickEvent.PlayerTickEvent e){if(e.phase==TickEvent.Phase.END&&e.player instanceof ServerPlayer p)update(p);}
    @SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e){if(e.getEntity() instanceof ServerPlayer p)release(p);}
    @SubscribeEvent public static void dimension(PlayerEvent.PlayerChangedDimensionEvent e){if(e.getEntity() instanceof ServerPlayer p)update(p);}
    /**
     * Copies only a set flag onto the new player entity. A clone without the flag leaves the new
     * data untouched.
     */
    @SubscribeEvent public static void clone(PlayerEvent.Clone e){if(e.getOriginal().getPersistentData().m_128471_(BORROWED))e.getEntity().getPersistentData().m_128379_(BORROWED,true);}
    private HellFlight(){}
}
