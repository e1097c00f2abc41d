// Stand-in for Minecraft's EntityRenderDispatcher: the entity renderers built from the providers, the player renderers by skin model, and the camera
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.Map;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera f_114358_;
    public Map<EntityType<?>, EntityRenderer<?>> f_114362_ = Map.of();
    private Map<String, EntityRenderer<? extends Player>> playerRenderers = Map.of();
    private final Minecraft minecraft;
    private Quaternionf cameraOrientation = new Quaternionf();
    private boolean shouldRenderShadow = true;

    public EntityRenderDispatcher(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void m_6213_(ResourceManager resourceManager) {
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(this, this.minecraft.m_167973_(),
                this.minecraft.f_91062_);
        this.f_114362_ = EntityRenderers.m_174049_(context);
        this.playerRenderers = EntityRenderers.m_174051_(context);
    }

    public Map<String, EntityRenderer<? extends Player>> getSkinMap() {
        return this.playerRenderers;
    }

    public void m_114408_(Camera camera, Entity crosshairPickEntity) {
        this.f_114358_ = camera;
        // The crosshair target entity is not kept here, unlike in the game's dispatcher.
        this.cameraOrientation = camera.m_253121_();
    }

    public Quaternionf m_253208_() {
        return this.cameraOrientation;
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer player) {
            EntityRenderer<? extends Player> renderer = this.playerRenderers.get(player.m_108564_());
            return (EntityRenderer<? super T>) (renderer != null ? renderer : this.playerRenderers.get("default"));
        }
        return (EntityRenderer<? super T>) this.f_114362_.get(entity.m_6095_());
    }

    /** shouldRender: asks the entity's renderer. */
    public <E extends Entity> boolean m_114397_(E entity, Frustum frustum, double camX, double camY, double camZ) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        return renderer != null && renderer.m_5523_(entity, frustum, camX, camY, camZ);
    }

    public <E extends Entity> void m_114384_(E entity, double x, double y, double z, float rotationYaw,
            float partialTicks, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        EntityRenderer<? super E> renderer = m_114382_(entity);
        if (renderer == null) {
            return;
        }
        // Only the renderer's own drawing runs here; the game's dispatcher also applies the
        // renderer's offset, draws fire, shadows and hitboxes, and turns a throw into a crash
        // report.
        poseStack.m_85836_();
        poseStack.m_85837_(x, y, z);
        renderer.m_7392_(entity, rotationYaw, partialTicks, poseStack, buffer, packedLight);
        poseStack.m_85849_();
    }
}
