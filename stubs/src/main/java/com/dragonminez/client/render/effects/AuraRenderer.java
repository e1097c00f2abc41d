// Stand-in for the host mod's aura renderer: aura layers and the billboard turn; rendering draws nothing
package com.dragonminez.client.render.effects;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

public class AuraRenderer {
    public record AuraLayer(String type, int layer, float[] color, float opacity) {
    }

    public static boolean applyAxisBillboard(PoseStack poseStack, Camera camera, Vec3 aimReference, Vec3 renderAnchor, float fallbackYaw,
                                             double bodyLift) {
        return false;
    }
}
