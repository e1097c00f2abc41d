/*
 * Places a held victim a short way ahead of the holder along the holder's flattened look
 * direction, then shifts it sideways and lifts it by amounts scaled from both bodies' sizes and
 * clamped to fixed ranges.
 */
package com.dramenix.noeabosses;

import net.minecraft.world.phys.Vec3;

/** Computes where a held victim is attached in front of and beside the holder. */
public final class GrabAttachmentPolicy {
    private GrabAttachmentPolicy() {
    }

    public static Vec3 anchor(Vec3 holderPosition, Vec3 look, float holderWidth, float holderHeight,
                                 float victimWidth, float victimHeight) {
        Vec3 horizontal = new Vec3(look.f_82479_, 0.0, look.f_82481_);
        // A nearly vertical look leaves almost no horizontal part, so it falls back to +Z instead
        // of normalizing a zero vector.
        if (horizontal.m_82556_() < 0.00001D) horizontal = new Vec3(0.0, 0.0, 1.0);
        horizontal = horizontal.m_82541_();
        Vec3 right = new Vec3(-horizontal.f_82481_, 0.0, horizontal.f_82479_);
        // Example: widths 0.6 and 0.6 give 0.18 + 0.168 = 0.348, which is raised to 0.38; heights
        // 1.8 and 1.8 give a lift of 0.252 - 0.144 = 0.108.
        double sideDistance = Math.max(0.38D, Math.min(0.66D,
                (holderWidth * 0.30D) + (victimWidth * 0.28D)));
        double vertical = Math.max(0.05D, Math.min(0.28D,
                holderHeight * 0.14D - victimHeight * 0.08D));
        return holderPosition.m_82549_(horizontal.m_82490_(0.30D))
                .m_82549_(right.m_82490_(sideDistance))
                .m_82520_(0.0D, vertical, 0.0D);
    }
}
