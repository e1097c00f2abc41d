/*
 * Brings a player's space pod to the player. A pod in another dimension is carried across by a
 * teleporter that places it at the player's position with no sound. A pod in the same dimension is
 * pulled only if within 128 blocks. Either way it ends stopped, closed and placed at the player;
 * finish also seats the player in it.
 */
package com.dramenix.noeabosses;

import com.dragonminez.common.init.entities.SpacePodEntity;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.ITeleporter;

public final class GalaxyPodTransfer {
    /**
     * Returns null when the pod is missing or removed, the player is dead, or a same-dimension pod
     * is over 128 blocks away (squared distance above 16384). Returns the original pod if the
     * dimension change does not yield a pod.
     */
    public static SpacePodEntity move(ServerPlayer p, SpacePodEntity pod) {
        if (pod == null || pod.m_213877_() || !p.m_6084_()) return null;
        if (pod.m_9236_() != p.m_9236_()) {
            Entity moved = pod.changeDimension(p.m_284548_(), new ITeleporter() {
                @Override public PortalInfo getPortalInfo(Entity e, ServerLevel source, Function<ServerLevel, PortalInfo> fallback) {
                    return new PortalInfo(p.m_20182_(), Vec3.f_82478_, p.m_146908_(), 0f);
                }
                @Override public Entity placeEntity(Entity e, ServerLevel source, ServerLevel target, float yaw, Function<Boolean, Entity> reposition) {
                    Entity result = reposition.apply(false);
                    result.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), 0f); return result;
                }
                @Override public boolean playTeleportSound(ServerPlayer player, ServerLevel source, ServerLevel target) { return false; }
            });
            if (!(moved instanceof SpacePodEntity next)) return pod; pod = next;
        } else if (p.m_20280_(pod) > 128 * 128) return null;
        pod.m_20256_(Vec3.f_82478_); pod.setOpenNave(false);
        pod.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), 0f); return pod;
    }
    public static void finish(ServerPlayer p, SpacePodEntity pod) {
        if (pod != null && p.m_20202_() == pod) return;
        // Skips when the player already rides this pod, and mounts only a live pod that ended up
        // in the player's level.
        SpacePodEntity moved = move(p, pod); if (moved != null && !moved.m_213877_() && moved.m_9236_() == p.m_9236_()) p.m_7998_(moved, true);
    }
    private GalaxyPodTransfer() {}
}
