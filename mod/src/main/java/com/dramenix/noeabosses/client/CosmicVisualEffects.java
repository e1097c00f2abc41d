/*
 * Client-side screen flash and camera shake for bursts. accept filters on whether the player faces
 * the burst, then overwrites one shared set of static timing fields and plays sounds. render and
 * shakeCamera read those fields every frame, so a newer burst replaces the running one. The flash
 * runs for flashDuration and the shake for duration, which differ only for kind 5.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceTravel;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "noeabosses", value = Dist.CLIENT)
public final class CosmicVisualEffects {
    private static final Random RANDOM = new Random();
    private static long startedAt; private static long duration; private static long flashDuration;
    private static float peakAlpha; private static float shake; private static boolean blackImpactFrame;

    public static void accept(int kind,double x,double y,double z,float strength){
        Minecraft mc=Minecraft.m_91087_(); if(mc.f_91074_==null||mc.f_91073_==null) return;
        // Distance is floored at 0.001 so a burst at the eye cannot cause a division by zero when
        // it is normalised.
        Vec3 eye=mc.f_91074_.m_146892_(), pos=new Vec3(x,y,z), toBurst=pos.m_82546_(eye); double distance=Math.max(.001,toBurst.m_82553_());
        boolean inSpace=mc.f_91073_.m_46472_().equals(DeepSpaceTravel.SPACE);
        // Facing test: the dot product of the view vector and the unit direction to the burst must
        // exceed 0.42, which is roughly within 65° of centre.
        boolean visibleForScreenFlash = mc.f_91074_.m_20252_(1f).m_82541_().m_82526_(toBurst.m_82490_(1/distance))>.42;
        boolean visible=visibleForScreenFlash;
        // Kind 0 outside space ignores direction and only needs the player to be looking slightly
        // upward.
        if(kind==0&&!inSpace) visible=mc.f_91074_.m_20252_(1f).f_82480_>.04;
        // Kinds 3, 4 and 5 play even when the burst is out of view.
        if(!visible&&kind!=3&&kind!=4&&kind!=5) return;
        startedAt=Util.m_137550_(); blackImpactFrame=kind==4;
        if(kind==5){duration=30_000; flashDuration=3_600; peakAlpha=1f; shake=Math.max(4.5f,strength*7f);
            mc.f_91074_.m_5496_(SoundEvents.f_11891_,2f,.34f);
            mc.f_91074_.m_5496_(SoundEvents.f_12090_,2f,.18f);
        }else if(kind==3){duration=2250; flashDuration=duration; peakAlpha=1f; shake=Math.max(2f,strength*5f);
            mc.f_91074_.m_5496_(SoundEvents.f_11891_,2f,1.85f);
            mc.f_91074_.m_5496_(SoundEvents.f_12090_,2f,.34f);
        }else if(kind==4){duration=320; flashDuration=duration; peakAlpha=1f; shake=Math.max(1.8f,strength*2.5f);
            mc.f_91074_.m_5496_(SoundEvents.f_11913_,1.7f,1.35f);
        }else {duration=kind==2?1050:760; flashDuration=duration; peakAlpha=.95f; shake=kind==0?.6f:1.4f;
            mc.f_91074_.m_5496_(kind==0?SoundEvents.f_11736_:SoundEvents.f_11913_,2f,kind==0?.62f:.55f);
        }
    }
    @SubscribeEvent public static void render(RenderGuiOverlayEvent.Post event){
        // Drawing only after the hotbar overlay makes the flash render once per frame rather than
        // once per overlay.
        if(event.getOverlay()!=VanillaGuiOverlay.HOTBAR.type()) return;
        long elapsed=Util.m_137550_()-startedAt;
        if(elapsed<0||elapsed>=flashDuration||flashDuration<=0) return;
        float fraction=(float)elapsed/flashDuration;
        // Alpha ramps up over the first 8%, then decays as (1-f)^1.55: at 760 ms with 380 ms
        // elapsed, f=0.5 gives 0.34, so alpha is about 255×0.95×0.34≈83.
        float alphaCurve=fraction<.08f?fraction/.08f:(float)Math.pow(1f-fraction,1.55);
        int alpha=Math.max(0,Math.min(255,Math.round(255f*peakAlpha*alphaCurve)));
        GuiGraphics graphics=event.getGuiGraphics();
        // Kind 4 spends its first 16% (about 51 of 320 ms) on the dark frame, then falls through
        // to the white flash.
        if(blackImpactFrame&&fraction<.16f){
            // Near-black impact frame crossed by white streaks
            graphics.m_280509_(0,0,graphics.m_280182_(),graphics.m_280206_(),0xE9000000);
            int cx=graphics.m_280182_()/2, cy=graphics.m_280206_()/2;
            for(int i=0;i<18;i++){double angle=Math.PI*2*i/18; int ex=cx+(int)(Math.cos(angle)*graphics.m_280182_()), ey=cy+(int)(Math.sin(angle)*graphics.m_280206_()); graphics.m_280656_(Math.min(cx,ex),Math.max(cx,ex),ey,0xFFFFFFFF);}
            return;
        }
        com.mojang.blaze3d.systems.RenderSystem.enableBlend();
        graphics.m_280509_(0,0,graphics.m_280182_(),graphics.m_280206_(),(alpha<<24)|0xFFFFFF);
    }
    @SubscribeEvent public static void shakeCamera(ViewportEvent.ComputeCameraAngles event){
        // The shake is bounded by duration, so kind 5 keeps shaking for 30 s after its 3.6 s flash
        // has ended.
        long elapsed=Util.m_137550_()-startedAt; if(elapsed<0||elapsed>=duration||duration<=0||shake<=0) return;
        // Quadratic decay: kind 1 (shake 1.4) at half time gives 1.4×0.25=0.35, so yaw and pitch
        // move within ±0.175 and roll within 1.4 times that.
        float decay=1f-(float)elapsed/duration; decay*=decay; float amount=shake*decay;
        event.setYaw((float)(event.getYaw()+(RANDOM.nextDouble()-.5)*amount));
        event.setPitch((float)(event.getPitch()+(RANDOM.nextDouble()-.5)*amount)); event.setRoll((float)(event.getRoll()+(RANDOM.nextDouble()-.5)*amount*1.4));
    }
    private CosmicVisualEffects() {}
}
