/*
 * Draws a procedural sky of a nebula band and 1500 stars on spheres of radius 100 and 99, faded by
 * the player's height. draw sets a colour shader with additive blending (SRC_ALPHA, ONE), fills
 * one quad batch with nebula then stars, and flushes it. When a shader pack is active it then
 * flushes a second triangle batch of star halos before restoring the default blend. Star geometry
 * is computed once from a fixed seed, so the layout is identical every run.
 */
package com.dramenix.noeabosses.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class CosmosSky {
    private static final float[][] STARS = stars();
    // Fades the sky out below y=0 and above y=400
    public static float visibility(){LocalPlayer p=Minecraft.m_91087_().f_91074_;if(p==null)return 1f;double depth=p.m_20186_()<0?-p.m_20186_():Math.max(0,p.m_20186_()-400);return (float)Math.max(.035,1-depth/95);}
    public static void draw(PoseStack pose,float age){draw(pose,age,visibility());}
    public static void draw(PoseStack pose,float age,float visibility){boolean shaders=ShaderPackCompatibility.active();RenderSystem.setShader(CelestialShaders::color);RenderSystem.setShaderColor(1,1,1,1);com.mojang.blaze3d.systems.RenderSystem.blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor.SRC_ALPHA,com.mojang.blaze3d.platform.GlStateManager.DestFactor.ONE);Tesselator tess=Tesselator.m_85913_();BufferBuilder base=tess.m_85915_();Matrix4f m=pose.m_85850_().m_252922_();
        // Fourteen latitude bands of 96 segments each. Alpha falls off as exp(-band²/17), varies
        // around the circle between 0.002 and 0.038, and is boosted 1.7× with shaders.
        base.m_166779_(VertexFormat.Mode.QUADS,DefaultVertexFormat.f_85815_);for(int band=-7;band<7;band++)for(int i=0;i<96;i++){double a0=i*Math.PI*2/96,a1=(i+1)*Math.PI*2/96;float alpha=(float)(Math.exp(-band*band/17d)*(.020+.018*Math.sin(a0*3+1))*visibility*(shaders?1.7:1));double y0=band*.035,y1=(band+1)*.035;nebula(base,m,a0,y0,alpha);nebula(base,m,a1,y0,alpha);nebula(base,m,a1,y1,alpha);nebula(base,m,a0,y1,alpha);}
        // Without shaders each star pulses between 0.56 and 1.0, with a phase set by its index.
        for(int i=0;i<STARS.length;i++){float[] s=STARS[i];float base_alpha=shaders?SpaceOptics.twinkle(age/20.0,i):.78f+(float)Math.sin(age*.012+i*2.31)*.22f;float alpha=base_alpha*visibility;for(int v=0;v<4;v++)base.m_252986_(m,s[v*3],s[v*3+1],s[v*3+2]).m_85950_(s[12],s[13],s[14],alpha).m_5752_();}
        tess.m_85914_();
        // With shaders, every seventh star gets a fading halo
        if(shaders){base.m_166779_(VertexFormat.Mode.TRIANGLES,DefaultVertexFormat.f_85815_);for(int i=0;i<STARS.length;i+=7){float[] s=STARS[i];float alpha=SpaceOptics.twinkle(age/20.0,i)*visibility;float cx=(s[0]+s[6])*.5f,cy=(s[1]+s[7])*.5f,cz=(s[2]+s[8])*.5f;for(int v=0;v<4;v++){int next=(v+1)%4;base.m_252986_(m,cx,cy,cz).m_85950_(s[12],s[13],s[14],alpha*.6f).m_5752_();base.m_252986_(m,cx+(s[v*3]-cx)*4,cy+(s[v*3+1]-cy)*4,cz+(s[v*3+2]-cz)*4).m_85950_(s[12],s[13],s[14],0).m_5752_();base.m_252986_(m,cx+(s[next*3]-cx)*4,cy+(s[next*3+1]-cy)*4,cz+(s[next*3+2]-cz)*4).m_85950_(s[12],s[13],s[14],0).m_5752_();}}tess.m_85914_();}
        RenderSystem.defaultBlendFunc();}
    /**
     * Latitude .38·sin(a-.6) tilts the band and .04·sin(5a) makes it wave; points sit at radius
     * 100, just outside the stars at 99.
     */
    private static void nebula(BufferBuilder b,Matrix4f m,double a,double y,float alpha){double warped=a-.6,latitude=.38*Math.sin(warped)+y+.04*Math.sin(a*5);float blue=(float)(.70+.20*Math.sin(a*2)),red=(float)(.28+.16*Math.sin(a*3));b.m_252986_(m,(float)(100*Math.cos(latitude)*Math.cos(a)),(float)(100*Math.sin(latitude)),(float)(100*Math.cos(latitude)*Math.sin(a))).m_85950_(red,.32f,blue,alpha).m_5752_();}
    // Each star: four corner positions (x,y,z) followed by its r,g,b tint
    private static float[][] stars(){Random r=new Random(5642805004722983757L);float[][]s=new float[1500][15];for(int i=0;i<s.length;i++){Vec3 d=new Vec3(r.nextGaussian(),r.nextGaussian(),r.nextGaussian()).m_82541_();Vec3 x=d.m_82537_(new Vec3(0,1,0)).m_82541_(),y=d.m_82537_(x).m_82541_();Vec3 c=d.m_82490_(99);double size=i%71==0?.20:.035+r.nextDouble()*.07;int[][]o={{-1,-1},{1,-1},{1,1},{-1,1}};for(int v=0;v<4;v++){Vec3 p=c.m_82549_(x.m_82490_(o[v][0]*size)).m_82549_(y.m_82490_(o[v][1]*size));s[i][v*3]=(float)p.f_82479_;s[i][v*3+1]=(float)p.f_82480_;s[i][v*3+2]=(float)p.f_82481_;}float tint=r.nextFloat();s[i][12]=tint<.3?.70f:1f;s[i][13]=tint>.7?.82f:.92f;s[i][14]=tint>.7?.65f:1f;}return s;}
    private CosmosSky() {}
}
