/*
 * Keeps a per-thread count of pushes recorded through recordPush, keyed by PoseStack identity.
 * releaseOne decrements that count and reports whether a push was recorded. unwindForCancellation
 * calls m_85849_ once per outstanding push and forgets the stack.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.IdentityHashMap;
import java.util.Map;

public final class DmzPlayerRenderPoseGuard {
    /**
     * IdentityHashMap keys by reference, so distinct stacks never share a count.
     */
    private static final ThreadLocal<Map<PoseStack, Integer>> ACTIVE =
            ThreadLocal.withInitial(IdentityHashMap::new);

    private DmzPlayerRenderPoseGuard() {
    }

    public static void recordPush(PoseStack poses) {
        ACTIVE.get().merge(poses, 1, Integer::sum);
    }

    public static boolean releaseOne(PoseStack poses) {
        Map<PoseStack, Integer> active = ACTIVE.get();
        Integer count = active.get(poses);
        if (count == null || count <= 0) return false;

        if (count == 1) active.remove(poses);
        else active.put(poses, count - 1);
        // The thread-local is dropped once no stack has pushes outstanding, and the next
        // ACTIVE.get() recreates an empty map.
        if (active.isEmpty()) ACTIVE.remove();
        return true;
    }

    public static void unwindForCancellation(PoseStack poses) {
        Map<PoseStack, Integer> active = ACTIVE.get();
        Integer removed = active.remove(poses);
        if (removed != null) {
            // After two recordPush calls on one stack, this pops it twice.
            for (int index = 0; index < removed; index++) poses.m_85849_();
        }
        if (active.isEmpty()) ACTIVE.remove();
    }
}
