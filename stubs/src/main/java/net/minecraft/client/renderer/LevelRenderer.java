// Stand-in for the game's level renderer: keeps its view area of the client level around the camera and where the camera last stood; each frame posts the level's render stages, renders the entities it should and the clouds, drawing nothing
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.chunk.ChunkRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import org.joml.Matrix4f;

public class LevelRenderer {
    private static final int FULL_BRIGHT = 0xF000F0;
    private ViewArea f_109469_;
    private int allChangedCount;
    private int f_109477_;
    /** The visibility pass running in the background (none here), and whether the next frame must redo it. */
    private Future<?> f_194298_;
    private final AtomicBoolean f_194299_ = new AtomicBoolean();
    /** Where the camera stood at the last visibility pass: block x and z, chunk x and z; at the last cloud pass in eighths; and in the last frame. */
    private double f_109419_;
    private double f_109421_;
    private int f_109422_;
    private int f_109424_;
    private double f_109425_;
    private double f_109427_;
    private double f_109445_;
    private double f_109447_;

    public static int m_109541_(Level level, BlockPos pos) {
        return LightTexture.m_109885_(level.m_45517_(LightLayer.BLOCK, pos), level.m_45517_(LightLayer.SKY, pos));
    }

    public void m_109826_() {
        this.allChangedCount++;
    }

    /** tick: counts the client ticks the render stages report. */
    public void m_109823_() {
        this.f_109477_++;
    }

    /** setLevel: a new level gets a new view area around the camera, of the render distance. */
    public void m_109701_(ClientLevel level) {
        this.f_109469_ = level == null ? null : new ViewArea(new ChunkRenderDispatcher(), level, Minecraft.m_91087_().f_91066_.m_193772_());
        this.f_194299_.set(true);
    }

    public ViewArea viewArea() {
        return this.f_109469_;
    }

    /** renderLevel: each stage in order, the entities the dispatcher should render among them, the clouds before the weather. */
    public void m_109599_(PoseStack poseStack, float partialTick, long finishNanoTime, boolean renderBlockOutline, Camera camera,
            GameRenderer gameRenderer, LightTexture lightTexture, Matrix4f projection) {
        Minecraft minecraft = Minecraft.m_91087_();
        Vec3 at = camera.m_90583_();
        if (this.f_194299_.compareAndSet(true, false) || Math.abs(at.f_82479_ - this.f_109419_) > 8.0D || Math.abs(at.f_82481_ - this.f_109421_) > 8.0D) {
            this.f_109419_ = at.f_82479_;
            this.f_109421_ = at.f_82481_;
            this.f_109422_ = BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_).m_123341_() >> 4;
            this.f_109424_ = BlockPos.m_274561_(at.f_82479_, at.f_82480_, at.f_82481_).m_123343_() >> 4;
            if (this.f_109469_ != null) this.f_109469_.m_110850_(at.f_82479_, at.f_82481_);
        }
        this.f_109445_ = at.f_82479_;
        this.f_109447_ = at.f_82481_;
        Frustum frustum = new Frustum(poseStack.m_85850_().m_252922_(), projection);
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        dispatcher.m_114408_(camera, null);
        MultiBufferSource.BufferSource buffers = minecraft.m_91269_().m_110104_();
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            if (stage == RenderLevelStageEvent.Stage.AFTER_ENTITIES) {
                for (Entity entity : minecraft.f_91073_.m_104735_()) {
                    if (!dispatcher.m_114397_(entity, frustum, at.f_82479_, at.f_82480_, at.f_82481_)) continue;
                    try {
                        dispatcher.m_114384_(entity, entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(),
                                partialTick, poseStack, buffers, FULL_BRIGHT);
                    } catch (RuntimeException | LinkageError | AssertionError error) {
                        System.err.println("[rendering " + entity + "] failed: " + error);
                    }
                }
            }
            if (stage == RenderLevelStageEvent.Stage.AFTER_WEATHER) {
                m_253054_(poseStack, projection, partialTick, at.f_82479_, at.f_82480_, at.f_82481_);
            }
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, this, poseStack, projection, this.f_109477_, partialTick, camera, frustum));
        }
    }

    /** renderClouds: the cloud layer follows the camera in steps of eight blocks. */
    public void m_253054_(PoseStack poseStack, Matrix4f projection, float partialTick, double camX, double camY, double camZ) {
        this.f_109425_ = Math.floor(camX / 8.0D);
        this.f_109427_ = Math.floor(camZ / 8.0D);
    }
}
