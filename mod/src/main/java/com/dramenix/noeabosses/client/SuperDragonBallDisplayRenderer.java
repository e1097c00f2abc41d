/*
 * Block entity renderer that draws the animated SuperDragonBallVisual for the display's star, 1.5
 * blocks above the block's horizontal centre at scale 1.15. The ball is animated by level time
 * plus the partial tick, and the eye vector is taken relative to the ball's centre.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.block.entity.SuperDragonBallDisplayBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.Vec3;

public final class SuperDragonBallDisplayRenderer
        implements BlockEntityRenderer<SuperDragonBallDisplayBlockEntity> {
    public SuperDragonBallDisplayRenderer(BlockEntityRendererProvider.Context ignored) {
    }

    @Override
    public void m_6922_(SuperDragonBallDisplayBlockEntity display, float partial,
                        PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // This centre matches the translation applied before drawing, so the eye vector points
        // from the drawn ball to the camera.
        Vec3 center = Vec3.m_82528_(display.m_58899_()).m_82520_(0.5d, 1.5d, 0.5d);
        Vec3 eye = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_().m_82546_(center);
        // Without a level, the animation age stays at 0.
        float age = display.m_58904_() == null ? 0.0f : display.m_58904_().m_46467_() + partial;
        pose.m_85836_();
        // The finally block runs m_85849_ even if the visual throws.
        try {
            pose.m_85837_(0.5d, 1.5d, 0.5d);
            SuperDragonBallVisual.render(pose, buffers, display.getStar(), 1.15f, age, eye, 32);
        } finally {
            pose.m_85849_();
        }
    }

    @Override
    public boolean m_5932_(SuperDragonBallDisplayBlockEntity display) {
        return true;
    }

    public int m_142163_() {
        return 96;
    }
}
