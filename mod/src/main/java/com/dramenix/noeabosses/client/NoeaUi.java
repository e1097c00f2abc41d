/*
 * Shared drawing helpers for the mod's screens: a colour palette, a framed panel, a compact number
 * formatter and a flat-styled button.
 */
package com.dramenix.noeabosses.client;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public final class NoeaUi {
    /**
     * Colours are 0xAARRGGBB values with full alpha.
     */
    public static final int TEXT=0xFFEDF3FA,MUTED=0xFF9BACBF,PINK=0xFFED91CF,GOLD=0xFFFFD18B,CYAN=0xFF70E9DD;

    private NoeaUi(){}

    public static void panel(GuiGraphics g,int x,int y,int w,int h,int accent){
        // Each call paints over the previous one: an offset translucent shadow, then a gradient
        // body, a one-pixel outline, and finally accent strips down the left edge and along the
        // top.
        g.m_280509_(x-3,y+5,x+w+3,y+h+4,0x66000000);
        g.m_280024_(x,y,x+w,y+h,0xF51A2232,0xF50B101C);
        g.m_280637_(x,y,w,h,0xFF344357);
        g.m_280509_(x,y,x+3,y+h,accent);
        g.m_280509_(x+3,y,x+w,y+1,accent);
    }

    public static String power(double value){
        String[] suffix={"","K","M","B","T","Qa","Qi"};
        int index=0;
        // Divides by 1000 for each suffix step and stays on Qi once the suffixes run out; the
        // 999.5 threshold turns 999.6 into 1.0K instead of printing 1000.
        while(value>=999.5&&index<suffix.length-1){value/=1000;index++;}
        // Values of 100 or more drop the decimal: 1234567 gives 1.2M, and 250000 gives 250K.
        return String.format(Locale.ROOT,value>=100?"%.0f%s":"%.1f%s",value,suffix[index]);
    }

    public static Button button(int x,int y,int w,int h,String text,int accent,Runnable action){
        return new Button(x,y,w,h,Component.m_237113_(text),b->action.run(),supplier->supplier.get()){
            @Override public void m_87963_(GuiGraphics g,int mx,int my,float pt){
                // Inactive buttons use a fixed muted colour in place of the accent; hover or focus
                // lightens the fill and draws the border in that colour.
                int c=this.f_93623_?accent:0xFF537071;
                g.m_280509_(this.m_252754_(),this.m_252907_(),this.m_252754_()+this.m_5711_(),this.m_252907_()+this.m_93694_(),this.m_198029_()?0xFF334257:0xFF202B3D);
                g.m_280637_(this.m_252754_(),this.m_252907_(),this.m_5711_(),this.m_93694_(),this.m_198029_()?c:0xFF415068);
                g.m_280509_(this.m_252754_(),this.m_252907_(),this.m_252754_()+2,this.m_252907_()+this.m_93694_(),c);
                // The label is clipped to the button width minus 12 pixels so it fits inside the
                // frame.
                Minecraft minecraft=Minecraft.m_91087_();Font f=minecraft.f_91062_;String visible=f.m_92834_(this.m_6035_().getString(),this.m_5711_()-12);
                // (height - 8) / 2 vertically centres a line of text 8 pixels tall.
                g.m_280137_(f,visible,this.m_252754_()+this.m_5711_()/2,this.m_252907_()+(this.m_93694_()-8)/2,this.f_93623_?TEXT:MUTED);
            }
        };
    }
}
