/*
 * Replays server-sent pod motion on the client: accept buffers PodMotionPacket samples for the pod
 * the player rides, and move applies one sample per call to that pod. It sets the pod's position
 * and rotation and zeroes its velocity. buffer and entity together define which pod is
 * "controlled".
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.PodMotionBuffer;
import com.dramenix.noeabosses.PodMotionPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class PodMotionClient {
    private static PodMotionBuffer buffer;
    private static int entity = -1;

    public static void accept(PodMotionPacket p) {
        Minecraft mc = Minecraft.m_91087_();
        // Packets for any entity other than the player's current vehicle are ignored; a new entity
        // id starts a fresh buffer.
        if (mc.f_91074_ == null || mc.f_91074_.m_20202_() == null
                || mc.f_91074_.m_20202_().m_19879_() != p.entity()) {
            return;
        }
        if (entity != p.entity() || buffer == null) {
            buffer = new PodMotionBuffer();
            entity = p.entity();
        }
        buffer.accept(p);
    }

    public static boolean controlled(int id) {
        return buffer != null && id == entity;
    }

    public static void move(Entity pod) {
        if (!controlled(pod.m_19879_())) {
            return;
        }
        PodMotionPacket sample = buffer.advance();
        // With no sample ready, the pod is left as it is.
        if (sample == null) {
            return;
        }
        pod.m_146884_(sample.position());
        pod.m_146922_(sample.yaw());
        pod.m_146926_(sample.pitch());
        if (pod instanceof LivingEntity living) {
            living.f_20883_ = sample.yaw();
            living.f_20885_ = sample.yaw();
        }
        pod.m_20256_(Vec3.f_82478_);
        // An inactive sample is still applied, then the buffer is dropped, so controlled returns
        // false afterwards.
        if (!sample.active()) {
            reset();
        }
    }

    public static void reset() {
        buffer = null;
        entity = -1;
    }

    private PodMotionClient() {
    }
}
