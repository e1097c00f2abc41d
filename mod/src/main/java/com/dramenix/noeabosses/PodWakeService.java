/*
 * Tracks space pods in the SPACE dimension on the server and sends wake samples to nearby players.
 * Samples go out only for pods whose rider is an active navigator with the pod aura enabled. PODS
 * holds each pod's position from the last processed tick so that movement can be measured.
 * EMITTING marks pods that were sent samples, so a pod that stops qualifying or leaves gets one
 * stop packet through clear. Both collections use identity keys and are emptied when the server
 * stops.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.SpacePodEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses")
public final class PodWakeService {
    /**
     * The stored position is refreshed only on processed ticks, so each delta spans four ticks.
     */
    private static final Map<SpacePodEntity, Vec3> PODS = new IdentityHashMap<>();
    private static final Set<SpacePodEntity> EMITTING = Collections.newSetFromMap(new IdentityHashMap<>());

    @SubscribeEvent public static void join(EntityJoinLevelEvent event) {
        // A pod is seeded with its position at join, so its first delta measures real movement
        // rather than a jump.
        if (!event.getLevel().f_46443_ && event.getLevel().m_46472_().equals(DeepSpaceTravel.SPACE) && event.getEntity() instanceof SpacePodEntity pod) PODS.put(pod, pod.m_20182_());
    }

    @SubscribeEvent public static void leave(EntityLeaveLevelEvent event) {
        if (!event.getLevel().f_46443_ && event.getEntity() instanceof SpacePodEntity pod) {
            PODS.remove(pod);
            if (EMITTING.contains(pod)) clear(pod);
        }
    }

    @SubscribeEvent public static void stop(ServerStoppedEvent event) { PODS.clear(); EMITTING.clear(); }

    /**
     * Drops the pod from EMITTING and sends each ServerPlayer its level lists a one-sample packet
     * for the pod with zero velocity, width and height.
     */
    public static void clear(SpacePodEntity pod) {
        EMITTING.remove(pod);
        if (pod.m_9236_() instanceof ServerLevel level) {
            PodWakePacket stop = new PodWakePacket(List.of(new PodWakePacket.Sample(pod.m_20148_(), pod.m_19879_(), pod.m_20182_(), Vec3.f_82478_, 0, 0)));
            for (ServerPlayer viewer : level.m_6907_()) DeepSpaceNetwork.podWake(viewer, stop);
        }
    }

    @SubscribeEvent public static void tick(TickEvent.ServerTickEvent event) {
        // Runs only in the END phase and when the server counter is a multiple of four. That
        // four-tick span is why velocity below is the delta times 0.25.
        if (event.phase != TickEvent.Phase.END || event.getServer().m_129921_() % 4 != 0 || PODS.isEmpty()) return;
        ArrayList<PodWakePacket.Sample> samples = new ArrayList<>();
        for (var iterator = PODS.entrySet().iterator(); iterator.hasNext();) {
            var entry = iterator.next(); SpacePodEntity pod = entry.getKey();
            // A pod failing the m_213877_ check or no longer in SPACE leaves PODS, with a stop
            // packet if it was emitting. Removing through the iterator avoids a concurrent
            // modification error.
            if (pod.m_213877_() || !pod.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) { iterator.remove(); if (EMITTING.contains(pod)) clear(pod); continue; }
            // The position is refreshed before the rider checks, so a pod that qualifies again
            // measures only its last four ticks.
            Vec3 now = pod.m_20182_(); Vec3 delta = now.m_82546_(entry.getValue()); entry.setValue(now);
            if (!(pod.m_6688_() instanceof ServerPlayer rider)
                || !GalaxyNavigationService.active(rider, pod) || !FlightTrailSettings.isPodAuraEnabled(rider)) {
                if (EMITTING.contains(pod)) clear(pod);
                continue;
            }
            // A squared move under 0.04 (0.2 blocks) or over 16384 (128 blocks) sends nothing and
            // leaves EMITTING unchanged.
            if (!pod.m_20160_() || delta.m_82556_() < .04 || delta.m_82556_() > 16_384.0) continue;
            EMITTING.add(pod);
            // The sample position is raised by half of m_20206_.
            samples.add(new PodWakePacket.Sample(pod.m_20148_(), pod.m_19879_(),
                now.m_82520_(0, pod.m_20206_() * .5, 0), delta.m_82490_(.25), pod.m_20205_(), pod.m_20206_()));
        }
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            if (!player.m_9236_().m_46472_().equals(DeepSpaceTravel.SPACE)) continue;
            // Each player in SPACE gets only samples within 2048 blocks (4,194,304 squared),
            // nearest first and capped at 32 to pass the packet's read limit. Players with no
            // visible samples get no packet.
            List<PodWakePacket.Sample> visible = samples.stream()
                .filter(sample -> player.m_20182_().m_82557_(sample.position()) < 4_194_304.0)
                .sorted(Comparator.comparingDouble(sample -> player.m_20182_().m_82557_(sample.position()))).limit(32).toList();
            if (!visible.isEmpty()) DeepSpaceNetwork.podWake(player, new PodWakePacket(visible));
        }
    }
    private PodWakeService() {}
}
