/*
 * Draws a layered triangle outline for each treasure gate block entity, with the renderer
 * registered on the client mod bus for the TREASURE_GATE_ENTITY type. The render method stacks
 * four slightly shrinking copies of the outline, each made of three thick lines. line turns a
 * segment into a quad, and vertex writes each corner with a flat color over one fixed point of a
 * white texture.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceBlocks;
import com.dramenix.noeabosses.block.TreasureGateBlock;
import com.dramenix.noeabosses.block.entity.TreasureGateBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class TreasureGateRenderer implements BlockEntityRenderer<TreasureGateBlockEntity> {
    private static final ResourceLocation WHITE = ResourceLocation.fromNamespaceAndPath("minecraft", "textures/block/white_concrete.png");

    /**
     * The renderer holds no state and ignores the provider context.
     */
    public TreasureGateRenderer(BlockEntityRendererProvider.Context c) {}

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers e) {
        e.registerBlockEntityRenderer(DeepSpaceBlocks.TREASURE_GATE_ENTITY.get(), TreasureGateRenderer::new);
    }

    /**
     * Both overrides return constants, true here and 192 below, whatever the block entity is.
     */
    @Override
    public boolean m_5932_(TreasureGateBlockEntity be) { return true; }

    @Override
    public int m_142163_() { return 192; }

    @Override
    public void m_6922_(TreasureGateBlockEntity be, float partial, PoseStack p, MultiBufferSource buffers, int light, int overlay) {
        p.m_85836_();
        p.m_85837_(0.5D, 0.0D, 0.5D);
        float age = be.m_58904_() == null ? 0F : be.m_58904_().m_46467_() + partial;
        VertexConsumer out = buffers.m_6299_(RenderType.m_234338_(WHITE));
        boolean open = be.m_58900_().m_61143_(TreasureGateBlock.OPEN);
        // Layer i = 0 is the widest and faintest (r 3.6, h 8, alpha 0.20). Layer i = 3 has r
        // 3.375, h 7.64 and alpha 0.95, and is pushed 0.036 forward in z so the layers do not
        // share one plane.
        for (int i = 0; i < 4; i++) {
            float r = 3.6F - i * 0.075F;
            float h = 8.0F - i * 0.12F;
            float z = i * 0.012F;
            float a = i == 0 ? 0.20F : i == 1 ? 0.45F : 0.95F;
            // The three calls form a triangle whose base runs from -r to r at height 0, with its
            // apex at (0, h). The sides are green for layers 0–1 and pale yellow-green for layers
            // 2–3, while the base keeps one color and is slightly thicker.
            line(out, p, -r, 0, 0, h, z, 0.085F, i < 2 ? 0x3CEA85 : 0xDFFF9B, a);
            line(out, p, 0, h, r, 0, z, 0.085F, i < 2 ? 0x3CEA85 : 0xDFFF9B, a);
            line(out, p, -r, 0, r, 0, z, 0.100F, 0x93F78B, a);
        }
        p.m_85849_();
    }

    /**
     * Offsets both endpoints by the segment's unit normal times width, which gives a band 2 ×
     * width thick. For the base from (-3.6, 0) to (3.6, 0), len is 7.2, dx is 0 and dy is 0.1, so
     * the quad spans y from -0.1 to 0.1.
     */
    private static void line(VertexConsumer out, PoseStack p, float x, float y, float endX, float endY, float z, float width, int color, float a) {
        double len = Math.hypot(endX - x, endY - y);
        float dx = (float) (-(endY - y) / len * width), dy = (float) ((endX - x) / len * width);
        quad(out, p, x + dx, y + dy, endX + dx, endY + dy, endX - dx, endY - dy, x - dx, y - dy, z, color, a);
    }

    private static void quad(VertexConsumer out, PoseStack p, float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, float z, int c, float a) {
        vertex(out, p, x1, y1, z, c, a); vertex(out, p, x2, y2, z, c, a); vertex(out, p, x3, y3, z, c, a); vertex(out, p, x4, y4, z, c, a);
    }

    private static void vertex(VertexConsumer out, PoseStack p, float x, float y, float z, int c, float a) {
        // The packed RGB is split into channels, so 0x3CEA85 gives 60/255, 234/255 and 133/255.
        // The fixed 0.5, 0.5 texture coordinate samples one point of the white texture, so the
        // vertex color sets what is seen.
        out.m_252986_(p.m_85850_().m_252922_(), x, y, z).m_85950_((c >> 16 & 255) / 255F, (c >> 8 & 255) / 255F, (c & 255) / 255F, a).m_7421_(0.5F, 0.5F).m_86008_(OverlayTexture.f_118083_).m_85969_(15728880).m_252939_(p.m_85850_().m_252943_(), 0, 0, 1).m_5752_();
    }
}
