/*
 * Keeps one capture per actor UUID, holding copies of the head and left_arm bone matrices recorded
 * during rendering. begin and discard drop an actor's entry, capture merges one bone into it, and
 * consume removes the entry and hands it back. A bone only overwrites its own slot, so a head and
 * an arm captured in either order end up in the same Capture.
 */
package com.dramenix.noeabosses.client;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

final class StagedSagaAttachmentCapture {
    private static final Map<UUID, Capture> CAPTURES = new HashMap<>();

    static void begin(UUID actor) {
        if (actor != null) {
            CAPTURES.remove(actor);
        }
    }

    static void capture(UUID actor, String bone, Matrix4f position, Matrix3f normal) {
        if (actor == null || bone == null) {
            return;
        }
        // The first bone seen for an actor starts from EMPTY, so the slot that has not been
        // captured yet stays null.
        Capture current = CAPTURES.getOrDefault(actor, Capture.EMPTY);
        // Both matrices are copied through the JOML copy constructors, so later changes to the
        // renderer's matrices cannot alter a stored pose.
        Pose pose = new Pose(new Matrix4f(position), new Matrix3f(normal));
        if ("head".equals(bone)) {
            current = new Capture(pose, current.leftArm());
        }
        if ("left_arm".equals(bone)) {
            current = new Capture(current.head(), pose);
        }
        // Bone names other than head and left_arm still store the current value; for an actor with
        // no entry that is a Capture with both slots null.
        CAPTURES.put(actor, current);
    }

    /**
     * Returns null for a null actor or when nothing was captured, and removes the entry, so each
     * capture can be taken only once.
     */
    static Capture consume(UUID actor) {
        return actor == null ? null : CAPTURES.remove(actor);
    }

    static void discard(UUID actor) {
        if (actor != null) {
            CAPTURES.remove(actor);
        }
    }

    private StagedSagaAttachmentCapture() {}

    record Pose(Matrix4f position, Matrix3f normal) {}

    record Capture(Pose head, Pose leftArm) {
        private static final Capture EMPTY = new Capture(null, null);
    }
}
