/*
 * Holds back a saga NPC's melee swing at a player, stores it as a pending strike keyed by the
 * attacker's UUID, and replays the real attack on the server tick whose game time equals the
 * strike's impact, if the pair still passes valid. Other methods can test or cancel a pending
 * strike through the shared map. The replaying marker keeps the replayed attack from being
 * deferred again.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.sagas.DBSagasEntity;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Delays saga NPC melee against players and replays the hit on impact while the target stays valid.
 */
@Mod.EventBusSubscriber(modid = "noeabosses")
public final class NpcMeleeAnticipation {
    /**
     * The strike stays stored until expires, 4 ticks after impact, so swings that come after the
     * replay are still swallowed.
     */
    private record Strike(UUID source, UUID victim, String dimension, long impact, long expires) {}

    private static final Map<UUID, Strike> STRIKES = new HashMap<>();
    /**
     * Set only while a replay runs; defer returns false for this mob so the replayed attack goes
     * through.
     */
    private static UUID replaying;

    public static boolean defer(Mob source, Entity target) {
        if (source.m_9236_().f_46443_ || !(source instanceof DBSagasEntity) || !(target instanceof ServerPlayer player)
                || source.m_20148_().equals(replaying)) return false;
        boolean engaged = ExperimentalFeatures.combat(player)
                && (AerialCombatService.ownsNativeMelee(player) || StepVanishService.unlocked(player));
        if (!engaged || UniverseMovement.exclusive(source) || UniverseMovement.exclusive(player)) {
            STRIKES.remove(source.m_20148_());
            return false;
        }

        long now = source.m_9236_().m_46467_();
        Strike old = STRIKES.get(source.m_20148_());
        // An unexpired strike from this mob already exists, so the new swing is swallowed without
        // rescheduling.
        if (old != null && now <= old.expires) return true;
        // A swing out of range, or one that arrives while the map holds 256 strikes, is still
        // swallowed, but nothing is stored, so no hit lands.
        if (!valid(source, player) || STRIKES.size() >= 256) return true;
        // The delay is 6 ticks plus the player's one-way latency in ticks; e.g. at game time 100
        // with oneWayTicks 3, impact is 109 and the strike expires at 113.
        long impact = now + 6L + DefensiveCombatPolicy.oneWayTicks(player.f_8943_);
        STRIKES.put(source.m_20148_(), new Strike(
                source.m_20148_(), player.m_20148_(), source.m_9236_().m_46472_().m_135782_().toString(), impact, impact + 4L));
        StepVanishService.anticipate(source, player, impact);
        return true;
    }

    private static boolean valid(Mob source, ServerPlayer victim) {
        if (!source.m_6084_() || source.m_21525_() || !victim.m_6084_() || victim.m_5833_() || source.m_5448_() != victim
                || source.m_9236_() != victim.m_9236_() || UniverseMovement.exclusive(source)
                || UniverseMovement.exclusive(victim) || StepVanishService.actionLocked(source)
                || !source.m_142582_(victim)) return false;
        if (source instanceof DBSagasEntity saga && saga.isStunned()) return false;
        // Reach is twice the mob's width clamped to 2..12; a 0.6-wide mob gets 2, so the squared
        // distance must be at most 4 plus the victim's width.
        double reach = Math.min(12.0F, Math.max(2.0F, source.m_20205_() * 2.0F));
        return source.m_20280_(victim) <= reach * reach + victim.m_20205_();
    }

    public static boolean hasPendingHit(LivingEntity source, UUID victim, long impact) {
        Strike s = STRIKES.get(source.m_20148_());
        return s != null && s.victim.equals(victim) && s.impact == impact
                && s.dimension.equals(source.m_9236_().m_46472_().m_135782_().toString())
                && source.m_9236_() instanceof ServerLevel level
                && level.m_8791_(victim) instanceof ServerPlayer player
                && source instanceof Mob mob && valid(mob, player);
    }

    public static boolean evadePending(LivingEntity source, UUID victim, long impact) {
        if (!hasPendingHit(source, victim, impact)) return false;
        STRIKES.remove(source.m_20148_());
        return true;
    }

    @SubscribeEvent
    public static void tick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        Iterator<Strike> iterator = STRIKES.values().iterator();
        while (iterator.hasNext()) {
            Strike s = iterator.next();
            ServerLevel level = null;
            for (ServerLevel candidate : event.getServer().m_129785_()) {
                if (candidate.m_46472_().m_135782_().toString().equals(s.dimension)) {
                    level = candidate;
                    break;
                }
            }
            // A strike is dropped when its dimension is no longer found, when it has expired, or
            // when either entity is gone or fails valid, even before its impact tick.
            if (level == null) { iterator.remove(); continue; }
            long now = level.m_46467_();
            if (now > s.expires) { iterator.remove(); continue; }
            Entity entity = level.m_8791_(s.source);
            Entity target = level.m_8791_(s.victim);
            if (!(entity instanceof Mob source) || !(target instanceof ServerPlayer victim) || !valid(source, victim)) {
                iterator.remove();
                continue;
            }
            if (now == s.impact) {
                // The marker is set around the attack call and cleared in finally, so a thrown
                // exception cannot leave it stuck.
                replaying = source.m_20148_();
                // Health plus absorption is compared before and after, so connected is reported
                // only when the attack returned true and actually removed some of either.
                float before = victim.m_21223_() + victim.m_6103_();
                try {
                    if (source.m_7327_(victim) && victim.m_21223_() + victim.m_6103_() < before)
                        StepVanishService.connected(source, victim, 0);
                } finally { replaying = null; }
            }
        }
    }

    @SubscribeEvent
    public static void stop(ServerStoppingEvent event) { STRIKES.clear(); replaying = null; }

    private NpcMeleeAnticipation() {}
}
