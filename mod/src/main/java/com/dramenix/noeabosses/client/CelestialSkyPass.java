/*
 * Draws the sky a second time at the end of the level pass while a shader pack is active, and only
 * in the SPACE and PLANET_SURFACE dimensions. At AFTER_ENTITIES it copies that frame's pose
 * matrix, normal matrix, render tick and partial tick into view. At AFTER_LEVEL, worldPose
 * rebuilds a PoseStack from that copy only when both ticks match, so a pose from another frame is
 * never used. drawing() reports true only while that second sky draw runs.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class CelestialSkyPass {
    private static boolean drawing;
    private static View view;

    private record View(Matrix4f pose, Matrix3f normal, int tick, float partial) {
    }

    static boolean drawing() {
        return drawing;
    }

    static PoseStack worldPose(RenderLevelStageEvent event) {
        // Stages other than AFTER_LEVEL still have their own pose stack, which is returned as is.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL) {
            return event.getPoseStack();
        }
        // Exact comparison of both ticks ties the saved pose to this same frame; a mismatch or no
        // saved view yields null.
        if (view == null || view.tick != event.getRenderTick() || view.partial != event.getPartialTick()) {
            return null;
        }
        PoseStack pose = new PoseStack();
        pose.m_85850_().m_252922_().set(view.pose);
        pose.m_85850_().m_252943_().set(view.normal);
        return pose;
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
            // Remember this frame's world pose so the sky can be redrawn after the level under a shader pack.
            PoseStack.Pose pose = event.getPoseStack().m_85850_();
            // The matrices are copied so that later changes to the event's pose stack do not alter
            // view. Without a shader pack, view is cleared.
            view = ShaderPackCompatibility.active()
                    ? new View(new Matrix4f(pose.m_252922_()), new Matrix3f(pose.m_252943_()), event.getRenderTick(), event.getPartialTick())
                    : null;
            return;
        }
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || !ShaderPackCompatibility.active()) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null || (!level.m_46472_().equals(DeepSpaceTravel.SPACE) && !level.m_46472_().equals(DeepSpaceTravel.PLANET_SURFACE))) {
            return;
        }
        PoseStack pose = worldPose(event);
        if (pose == null) {
            return;
        }
        // The flag is raised only around the renderSky call.
        drawing = true;
        try {
            level.m_104583_().renderSky(level, event.getRenderTick(), event.getPartialTick(), pose, event.getCamera(), event.getProjectionMatrix(), false, () -> {
            });
        } finally {
            // Reset in finally, so a failing sky draw cannot leave the flag raised or the shader
            // color tinted for later draws.
            drawing = false;
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        }
    }

    private CelestialSkyPass() {
    }
}
