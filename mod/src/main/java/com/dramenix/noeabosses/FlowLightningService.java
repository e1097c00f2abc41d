/*
 * Spawns the bolts that FlowLightningPolicy plans around a center point and returns how many the
 * level accepted. It returns 0 when nothing is planned or an argument is null.
 */
package com.dramenix.noeabosses;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.phys.Vec3;

final class FlowLightningService {
    /**
     * This is the golden angle, about 2.4 radians; advancing by it each beat keeps successive
     * strikes from landing at repeated bearings.
     */
    private static final double GOLDEN_ANGLE = Math.PI * (3.0D - Math.sqrt(5.0D));

    private FlowLightningService() {
    }

    static int spawn(ServerLevel level, Vec3 center, int tier, int beat) {
        if (level == null || center == null) {
            return 0;
        }
        FlowLightningPolicy.Plan plan = FlowLightningPolicy.plan(tier, beat);
        int spawned = 0;
        for (int index = 0; index < plan.count(); index++) {
            double angle = beat * GOLDEN_ANGLE + index * Math.PI * 2.0D / plan.count();
            // Bolts spread evenly around the circle and step outward: three bolts at radius 5.2
            // use factors of about 0.81, 0.91 and 1.0.
            double radius = plan.radius() * (0.72D + 0.28D * ((index + 1.0D) / plan.count()));
            LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
            if (bolt == null) {
                continue;
            }
            bolt.m_20874_(true);
            bolt.m_6027_(center.f_82479_ + Math.cos(angle) * radius, center.f_82480_ - 1.25D,
                    center.f_82481_ + Math.sin(angle) * radius);
            if (level.m_7967_(bolt)) {
                spawned++;
            }
        }
        return spawned;
    }
}
