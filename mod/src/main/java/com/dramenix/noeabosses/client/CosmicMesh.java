/*
 * Static helpers that stream coloured geometry into render buffers: glow builds a flat disc, ring
 * a flat annular band and shard a four-faced solid, all through vertex or lightVertex. Quad
 * corners come from Q. Fading is done by darkening colour with shade while vertex alpha stays 1.
 * Triangles are padded to four vertices so they fit quad buffers.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.phys.Vec3;

final class CosmicMesh {
    /**
     * Corner offsets walked for each quad: the first value steps to the next angular segment, the
     * second to the next ring or tube.
     */
    static final int[][] Q = {{0,0},{1,0},{1,1},{0,1}};

    /**
     * The position goes through the current pose matrix. Colour is unpacked from 0xRRGGBB and
     * alpha is clamped to 0..1, with fixed UV, light and an upward normal.
     */
    static void vertex(VertexConsumer v, PoseStack p, Vec3 c, int color, float alpha) {
        v.m_252986_(p.m_85850_().m_252922_(),(float)c.f_82479_,(float)c.f_82480_,(float)c.f_82481_)
                .m_85950_((color>>16&255)/255f,(color>>8&255)/255f,(color&255)/255f,Math.max(0,Math.min(1,alpha)))
                .m_7421_(.5f,.5f).m_86008_(OverlayTexture.f_118083_).m_85969_(0xF000F0).m_252939_(p.m_85850_().m_252943_(),0,1,0).m_5752_();
    }
    static void lightVertex(VertexConsumer v, PoseStack p, Vec3 c, int color, float light) { vertex(v,p,c,shade(color,light),1f); }
    // The last corner is emitted twice so the triangle fits a quad buffer.
    static void triangle(VertexConsumer v, PoseStack p, Vec3 a, Vec3 b, Vec3 c, int color, float alpha) {
        vertex(v,p,a,color,alpha); vertex(v,p,b,color,alpha); vertex(v,p,c,color,alpha); vertex(v,p,c,color,alpha);
    }
    static void glow(PoseStack p, MultiBufferSource b, float r, int c, float alpha) {
        p.m_85836_(); if (!(b instanceof CelestialDestructionVisual.SkyBuffers)) p.m_252781_(Minecraft.m_91087_().m_91290_().m_253208_());
        VertexConsumer v = b.m_6299_(BlackHoleRenderType.PLASMA);
        for (int ring=0; ring<8; ring++) for (int s=0; s<32; s++) for (int[] q:Q) {
            // k is the fraction of the radius: ring 3's outer edge gives k=0.5, so brightness is
            // (1-0.25)^3≈0.42, and the rim at k=1 goes fully dark.
            double k=(ring+q[1])/8.0, a=(s+q[0])*Math.PI*2/32;
            lightVertex(v,p,new Vec3(Math.cos(a)*r*k,Math.sin(a)*r*k,0),c,alpha*(float)Math.pow(1-k*k,3));
        }
        p.m_85849_();
    }
    static void ring(PoseStack p, MultiBufferSource b, float r, float t, int c, float alpha) {
        VertexConsumer v = b.m_6299_(BlackHoleRenderType.PLASMA);
        for (int tube=0; tube<6; tube++) for (int s=0; s<96; s++) for (int[] q:Q) {
            // With r=10 and t=2 the band spans radius 9 to 11; sin(kπ) darkens both edges and
            // peaks mid-band.
            double k=(tube+q[1])/6.0, rr=r+(k-.5)*t, a=(s+q[0])*Math.PI*2/96;
            lightVertex(v,p,new Vec3(Math.cos(a)*rr,0,Math.sin(a)*rr),c,alpha*(float)Math.sin(k*Math.PI));
        }
    }
    static void shard(PoseStack p, MultiBufferSource b, float size, int c, boolean energy) {
        VertexConsumer v=b.m_6299_(energy?BlackHoleRenderType.PLASMA:DeadSpaceVisibility.surface(b,BlackHoleVisual.WHITE));
        Vec3[] pt={new Vec3(-size,-size*.4,0),new Vec3(size,-size*.4,0),new Vec3(0,size*1.7,size*.25),new Vec3(0,0,-size)};
        int[][] face={{0,1,2},{1,3,2},{3,0,2},{0,3,1}};
        // Faces get shade factors 0.55, 0.70, 0.85 and 1.0, so each side reads differently.
        for (int i=0;i<face.length;i++) triangle(v,p,pt[face[i][0]],pt[face[i][1]],pt[face[i][2]],shade(c,.55f+i*.15f),1f);
    }
    /**
     * Channels are scaled and capped at 255, and the alpha bits are dropped: 0x808080 at 1.5 gives
     * 0xC0C0C0, and at 2.5 gives 0xFFFFFF.
     */
    static int shade(int c,float l){int r=Math.min(255,(int)((c>>16&255)*l)),g=Math.min(255,(int)((c>>8&255)*l)),b=Math.min(255,(int)((c&255)*l));return r<<16|g<<8|b;}
    private CosmicMesh() {}
}
