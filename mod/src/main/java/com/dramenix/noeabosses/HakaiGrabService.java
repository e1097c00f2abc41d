/*
 * Runs a server-side hold in which a player pins a living target at the spot where it was grabbed
 * for a configured number of ticks, then tries to erase it. start runs its checks and stores a
 * Hold in ACTIVE under the caster's UUID, with the caster's cooldown and the target's saved flags.
 * tick runs at the end of each server tick. It pulls each held target back toward its anchor and
 * ends holds that lapse or reach their duration; every end goes through restore and then send.
 * While a hold lasts, attacks by either party are cancelled and their ki projectiles are removed.
 * Server stop restores every held target.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.DeepSpacePlanetEntity;
import com.dragonminez.common.init.entities.ki.AbstractKiProjectile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class HakaiGrabService {
    /**
     * Keyed by caster UUID, so a caster has at most one hold; busy scans the values, so a target
     * counts as busy in any hold it appears in.
     */
    private static final Map<UUID, Hold> ACTIVE = new HashMap<>();
    /**
     * Incremented for each new Hold and never reset, not even by stop, so every hold gets its own
     * sequence value in the packets.
     */
    private static long serial;

    /**
     * Snapshot taken when the grab starts: the duration is read from config once, and later config
     * changes do not shorten a running hold; position is the anchor tick pulls toward; gravity and
     * ai are what restore writes back.
     */
    private static final class Hold {
        final ServerPlayer caster;
        final LivingEntity target;
        final long start;
        final long sequence;
        final int duration;
        final Vec3 position;
        final boolean gravity;
        final boolean ai;
        final ResourceLocation dimension;

        Hold(ServerPlayer caster, LivingEntity target) {
            this.caster = caster;
            this.target = target;
            this.start = caster.m_9236_().m_46467_();
            this.sequence = ++serial;
            this.duration = V1Config.value(V1Config.HAKAI_GRAB_DURATION);
            this.position = target.m_20182_();
            this.dimension = target.m_9236_().m_46472_().m_135782_();
            this.gravity = target.m_20068_();
            this.ai = target instanceof Mob mob && mob.m_21525_();
        }
    }

    /**
     * Matches by identity against both roles, so a caster and its target are each busy until the
     * hold is removed from ACTIVE.
     */
    public static boolean busy(Entity entity) { return ACTIVE.values().stream().anyMatch(h -> h.caster == entity || h.target == entity); }
    /**
     * Checked again on every tick as well as at start, so a target that stops passing these checks
     * ends the hold at once with phase 2.
     */
    public static boolean legal(ServerPlayer caster, LivingEntity target) {
        return target != null && target != caster && target.m_9236_() == caster.m_9236_() && target.m_6084_()
                && !target.m_20159_() && !caster.m_20159_()
                && !((Entity) target instanceof DeepSpacePlanetEntity)
                && DestroyerRoleService.canDamageWithHakaiProjectile(caster, target);
    }

    public static boolean start(ServerPlayer caster) { return start(caster, false); }
    static LivingEntity target(ServerPlayer caster) {
        return CloseRangeCombatService.serverReticleTarget(caster, caster.m_146892_(), caster.m_20154_(), V1Config.value(V1Config.HAKAI_GRAB_RANGE));
    }

    /**
     * Runs the same target checks as start, without the config, cooldown, PvP and technique-fire
     * steps and without messages, so HakaiReadyService can poll quietly; with a range of 4,
     * m_20280_ values up to 16 pass.
     */
    static boolean availableTarget(ServerPlayer caster, LivingEntity target) {
        double range = V1Config.value(V1Config.HAKAI_GRAB_RANGE);
        return legal(caster, target) && caster.m_20280_(target) <= range * range && caster.m_142582_(target)
                && !busy(target) && !GrabService.isBusy(target) && !FlyClashService.isCommitted(target)
                && !CloseRangeCombatService.isCommitted(target);
    }

    /**
     * Checks run in a fixed order, each returning false: config, caster busy (silent), cooldown,
     * aim and range, PvP policy, target legality, and last commitHakaiTechniqueFire, which is
     * reached only after every other check passes.
     */
    static boolean start(ServerPlayer caster, boolean readied) {
        if (!V1Config.value(V1Config.HAKAI_GRAB)) {
            message(caster, "Hakai Erasure Grab is disabled by the server.");
            return false;
        }
        if (busy(caster) || GrabService.isBusy(caster) || FlyClashService.isCommitted(caster) || CloseRangeCombatService.isCommitted(caster)) return false;
        long now = caster.m_9236_().m_46467_();
        if (caster.getPersistentData().m_128454_("NoeaHakaiGrabCooldown") > now) { message(caster, "Hakai Erasure Grab is recharging."); return false; }
        LivingEntity target = target(caster);
        if (target == null || caster.m_20280_(target) > V1Config.value(V1Config.HAKAI_GRAB_RANGE) * V1Config.value(V1Config.HAKAI_GRAB_RANGE) || !caster.m_142582_(target)) { message(caster, "Aim at an NPC or player within grabbing distance."); return false; }
        if (target instanceof Player && !V095ServerPolicySnapshot.current().destroyerPvpHakai()) {
            message(caster, "PvP Hakai is OFF. The server owner can enable destroyerProgression.allowPvpHakai in the Noea server settings.");
            return false;
        }
        if (!legal(caster, target) || busy(target) || GrabService.isBusy(target) || FlyClashService.isCommitted(target) || CloseRangeCombatService.isCommitted(target)) { message(caster, "That target is protected or already in another combat sequence."); return false; }
        if (!DestroyerRoleService.commitHakaiTechniqueFire(caster, false)) return false;

        Hold hold = new Hold(caster, target);
        // busy(caster) was rejected above, so this never replaces a live hold.
        ACTIVE.put(caster.m_20148_(), hold);
        // Set when the grab starts, so a hold that later breaks or fails to erase still uses up
        // the cooldown.
        caster.getPersistentData().m_128356_("NoeaHakaiGrabCooldown", now + V1Config.value(V1Config.HAKAI_GRAB_COOLDOWN));
        // Paired with restore, which writes back the value captured in Hold.gravity.
        target.m_20242_(true);
        if (target instanceof Mob mob) { mob.m_21573_().m_26573_(); mob.m_21557_(true); }
        target.m_20256_(Vec3.f_82478_);
        // A readied cast has already played the grab animation.
        if (!readied) CloseRangeCombatService.playGrabAnimation(caster, "combat.one_handed_slam", 2.4F);
        // Phase 0 announces the hold; tick later sends 1 when the target is erased and 2 for any
        // other end.
        send(hold, 0);
        caster.m_284548_().m_5594_(null, target.m_20183_(), SoundEvents.f_11738_, SoundSource.PLAYERS, 1.2F, 0.65F);
        return true;
    }

    /**
     * Recipients are the caster, the target, and any player in the same level as either one whose
     * m_20280_ to them is below 16384; the single loop sends to each player at most once.
     */
    private static void send(Hold h, int phase) {
        LivingEntity t = h.target;
        HakaiGrabPacket packet = new HakaiGrabPacket(h.caster.m_19879_(), t.m_19879_(), h.sequence, phase, h.duration,
                h.position.f_82479_, h.position.f_82480_, h.position.f_82481_, t.m_20205_(), t.m_20206_(), t.m_20148_(), h.dimension);
        for (ServerPlayer viewer : h.caster.f_8924_.m_6846_().m_11314_())
            if (viewer == h.caster || viewer == t || (viewer.m_9236_() == t.m_9236_() && viewer.m_20280_(t) < 16384)
                    || (viewer.m_9236_() == h.caster.m_9236_() && viewer.m_20280_(h.caster) < 16384))
                DeepSpaceNetwork.hakaiGrab(viewer, packet);
    }

    /**
     * Runs on every exit path before the final packet, so the target gets back the gravity and ai
     * values captured when the hold began.
     */
    private static void restore(Hold h) { h.target.m_20242_(h.gravity); if (h.target instanceof Mob mob) mob.m_21557_(h.ai); }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // Handles only the END phase, once per tick; armed players in HakaiReadyService are
        // resolved first, so a grab started there joins ACTIVE before this loop.
        if (event.phase != TickEvent.Phase.END) return;
        HakaiReadyService.tick();
        // Iterates over a copy because the loop removes entries from ACTIVE.
        for (Hold h : List.copyOf(ACTIVE.values())) {
            long age = h.caster.m_9236_().m_46467_() - h.start;
            // Any broken condition, including an m_20280_ over the fixed limit of 36, ends the
            // hold right away with phase 2 and no erase attempt.
            if (h.caster.m_213877_() || h.target.m_213877_() || !h.caster.m_6084_() || !legal(h.caster, h.target)
                    || !V1Config.value(V1Config.HAKAI_GRAB) || h.caster.m_20280_(h.target) > 36
                    || !h.caster.m_142582_(h.target)) { ACTIVE.remove(h.caster.m_20148_()); restore(h); send(h, 2); continue; }
            // Velocity is set to 30% of the offset to the anchor each tick: a target 1.0 above the
            // anchor gets a downward 0.3.
            h.target.m_20256_(h.position.m_82546_(h.target.m_20182_()).m_82490_(0.30));
            h.target.f_19864_ = true;
            h.target.f_19789_ = 0.0F;
            // The hold resolves once age reaches duration: started at 1000 with duration 60, it
            // resolves at game time 1060.
            if (age < h.duration) continue;
            ACTIVE.remove(h.caster.m_20148_());
            restore(h);
            // eraseAuthorized alone decides the outcome; a true result sends phase 1 and plays the
            // sound, and false sends phase 2.
            boolean erased = DivineImmortalityEvents.eraseAuthorized(h.caster, h.target);
            send(h, erased ? 1 : 2);
            if (erased) h.caster.m_284548_().m_5594_(null, h.target.m_20183_(), SoundEvents.f_12377_.m_203334_(), SoundSource.PLAYERS, 1.4F, 0.6F);
        }
    }

    /**
     * HIGHEST priority and a server-side check; this cancels any attack whose attacking entity is
     * a caster or target in a hold.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST) public static void attack(AttackEntityEvent event) { if (!event.getEntity().m_9236_().m_5776_() && busy(event.getEntity())) event.setCanceled(true); }
    @SubscribeEvent public static void carrier(EntityJoinLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof AbstractKiProjectile projectile)) return;
        // Projectiles of this technique id are always dropped, as are any whose m_19749_() entity
        // is in a hold; the projectile is also removed along with cancelling the join.
        if ("noea_hakai_erasure_grab".equals(projectile.getTechniqueId()) || (projectile.m_19749_() != null && busy(projectile.m_19749_()))) { event.setCanceled(true); projectile.m_146870_(); }
    }
    /**
     * Restores before clearing so held targets keep their original flags, then also drops armed
     * players in HakaiReadyService.
     */
    @SubscribeEvent public static void stop(ServerStoppingEvent event) { for (Hold h : List.copyOf(ACTIVE.values())) restore(h); ACTIVE.clear(); HakaiReadyService.clear(); }
    private static void message(ServerPlayer p, String s) { p.m_213846_(Component.m_237113_(s)); }
    private HakaiGrabService() {}
}
