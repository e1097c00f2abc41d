// Stand-in for the host mod's cape layer of the player renderer: draws the cape of the armour worn at the model's armour body bone through the cape renderer; drawing draws nothing
package com.dragonminez.client.render.layer;

import com.dragonminez.common.init.armor.DbzArmorCapeItem;
import com.dragonminez.common.init.armor.client.render.ArmorCapeRenderer;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class DMZCapeLayer<T extends AbstractClientPlayer & GeoAnimatable> extends GeoRenderLayer<T> {
    private final ArmorCapeRenderer capeRenderer = new ArmorCapeRenderer();

    public DMZCapeLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    @Override
    public void render(PoseStack poseStack, T player, BakedGeoModel model, RenderType renderType, MultiBufferSource buffers,
                       VertexConsumer buffer, float partialTick, int light, int overlay) {
        GeoBone bone = model.getBone("armorBody").orElse(null);
        if (bone == null) return;
        ItemStack stack = getArmorItemForBone(bone, player);
        if (stack.m_41720_() instanceof DbzArmorCapeItem) this.capeRenderer.render(stack, poseStack, buffers, light);
    }

    /** The armour piece a bone of the model wears: the chest piece at the armour body. */
    protected ItemStack getArmorItemForBone(GeoBone bone, AbstractClientPlayer player) {
        return "armorBody".equals(bone.getName()) ? player.m_6844_(EquipmentSlot.CHEST) : ItemStack.f_41583_;
    }
}
