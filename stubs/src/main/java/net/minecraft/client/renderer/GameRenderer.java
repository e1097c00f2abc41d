// Stand-in for the game's renderer: keeps its camera and its core shaders; each frame sets the camera up, asks for the fog and has the level drawn, which draws nothing
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.FogShape;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.client.event.ComputeFovModifierEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

public class GameRenderer {
    private static final ShaderInstance POSITION_COLOR = new ShaderInstance("position_color", DefaultVertexFormat.f_85815_);
    private static final ShaderInstance POSITION_TEX = new ShaderInstance("position_tex", DefaultVertexFormat.f_85818_);
    private static final ShaderInstance POSITION_TEX_COLOR = new ShaderInstance("position_tex_color", DefaultVertexFormat.f_85819_);
    private final Camera mainCamera = new Camera();

    /** tick: the camera's eye height follows the entity it looks from; Forge's listeners may change the field of view. */
    public void m_109148_() {
        this.mainCamera.m_90565_();
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null) MinecraftForge.EVENT_BUS.post(new ComputeFovModifierEvent(minecraft.f_91074_, 1.0F));
    }

    /** renderLevel: sets the camera up at the viewer, lets listeners turn it, and has the level renderer draw the level. */
    public void m_109089_(float partialTick, long nanoTime, PoseStack poseStack) {
        Minecraft minecraft = Minecraft.m_91087_();
        Entity viewer = minecraft.m_91288_() != null ? minecraft.m_91288_() : minecraft.f_91074_;
        CameraType view = minecraft.f_91066_.m_92176_();
        this.mainCamera.m_90575_(minecraft.f_91073_, viewer, !view.m_90612_(), view.m_90613_(), partialTick);
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeCameraAngles(this.mainCamera, partialTick, viewer.m_146908_(), viewer.m_146909_(), 0.0F));
        // The terrain fog: the sky's day colour, from a little short of the render distance to it.
        float far = minecraft.f_91066_.m_193772_() * 16.0F;
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.ComputeFogColor(this.mainCamera, partialTick, 0.7529412F, 0.84705883F, 1.0F));
        MinecraftForge.EVENT_BUS.post(new ViewportEvent.RenderFog(this.mainCamera, partialTick, far - Math.max(4.0F, Math.min(64.0F, far / 10.0F)),
                far, FogShape.CYLINDER));
        minecraft.f_91060_.m_109599_(poseStack, partialTick, nanoTime, false, this.mainCamera, this, null, new Matrix4f());
    }

    public Camera m_109153_() {
        return this.mainCamera;
    }

    public static ShaderInstance m_172811_() {
        return POSITION_COLOR;
    }

    public static ShaderInstance m_172817_() {
        return POSITION_TEX;
    }
}
