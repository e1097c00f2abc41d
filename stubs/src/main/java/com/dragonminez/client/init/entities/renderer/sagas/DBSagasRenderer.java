// Stand-in for the host mod's saga fighter renderer: a GeckoLib renderer of the saga model, drawn at the fighter's scale in its colour
package com.dragonminez.client.init.entities.renderer.sagas;

import com.dragonminez.client.init.entities.model.sagas.DBSagaModel;
import com.dragonminez.common.init.entities.sagas.DBSagasEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import software.bernie.geckolib.core.object.Color;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class DBSagasRenderer<T extends DBSagasEntity> extends GeoEntityRenderer<T> {
    public DBSagasRenderer(EntityRendererProvider.Context context) {
        super(context, new DBSagaModel<>());
    }

    @Override
    public void render(T fighter, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        poseStack.m_85836_();
        poseStack.m_85841_(fighter.getScaleVal(), fighter.getScaleVal(), fighter.getScaleVal());
        super.m_7392_(fighter, yaw, partialTick, poseStack, buffers, light);
        poseStack.m_85849_();
    }

    @Override
    public void m_7392_(T fighter, float yaw, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int light) {
        render(fighter, yaw, partialTick, poseStack, buffers, light);
    }

    @Override
    public Color getRenderColor(T fighter, float partialTick, int light) {
        return Color.WHITE;
    }
}
