// Stand-in for the host mod's space pod destination: id, label, icon, dimension, arrival point and unlock rule
package com.dragonminez.common.spacepod;

import net.minecraft.world.phys.Vec3;

public record SpacePodDestinationDefinition(String id, String name, boolean translate, String dimension, Integer iconIndex,
                                            String iconTexture, double x, double y, double z, boolean showWhenLocked,
                                            SpacePodUnlockExpression unlockRules) {
    public Vec3 resolvePosition(Vec3 current) {
        return new Vec3(Double.isNaN(this.x) ? current.f_82479_ : this.x, Double.isNaN(this.y) ? current.f_82480_ : this.y,
                Double.isNaN(this.z) ? current.f_82481_ : this.z);
    }
}
