/*
 * Shows a 360x280 panel for the mission on the planet the player is standing on, scaled down to
 * fit the window. Each frame it reads PlanetMissionClient.current() to set which buttons are
 * enabled and to fill in the text, or shows a landing hint when that returns null. The buttons
 * send numbered actions through DeepSpaceNetwork.missionAction, and the rename button opens
 * PlanetRenameScreen. The scale, left and top values set during layout are shared by drawing and
 * by every mouse handler.
 */
package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.DeepSpaceNetwork;
import com.dramenix.noeabosses.GalaxySnapshotPacket;
import com.dramenix.noeabosses.PlanetMissionPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class PlanetMissionScreen extends Screen {
    private final Screen parent; private float scale; private int left, top; private Button start, conquer, toggle, rename;
    public PlanetMissionScreen(Screen parent){ super(Component.m_237113_("Planet mission")); this.parent=parent; }
    @Override public boolean m_7043_(){return false;}
    @Override protected void m_7856_(){
        // Panel is laid out at 360x280 and scaled down to fit small windows
        scale=Math.max(.25f,Math.min(1f,Math.min((f_96543_-12)/360f,(f_96544_-12)/280f))); left=((int)(f_96543_/scale)-360)/2; top=((int)(f_96544_/scale)-280)/2;
        // Button positions are in unscaled panel space. For example, a 200x150 window gives a
        // scale of about 0.493, a left of 22 and a top of 12.
        start=m_142416_(NoeaUi.button(left+18,top+144,324,22,"Start / join rescue mission",0xFF70E9DD,()->send(0)));
        // The confirm callback first puts this screen back and only then sends action 1, and it
        // sends only if the player confirmed. Declining just returns here.
        conquer=m_142416_(NoeaUi.button(left+18,top+172,324,22,"Start conquest",0xFFFFB17F,()->f_96541_.m_91152_(new ConfirmScreen(y->{f_96541_.m_91152_(this); if(y)send(1);},Component.m_237113_("Start conquest?"),Component.m_237113_("Defeat this world's defenders to claim it. The mission starter becomes its owner.")))));
        toggle=m_142416_(NoeaUi.button(left+18,top+200,158,22,"Objective HUD",0xFF70E9DD,()->send(2)));
        // If no node with this id is in GalaxyClientState, the rename screen opens with an empty
        // starting name.
        rename=m_142416_(NoeaUi.button(left+184,top+200,158,22,"Rename planet",0xFFFFC786,()->{PlanetMissionPacket p=PlanetMissionClient.current(); if(p==null)return; GalaxySnapshotPacket.Node node=GalaxyClientState.nodes.stream().filter(n->n.body().id()==p.id()).findFirst().orElse(null); f_96541_.m_91152_(new PlanetRenameScreen(this,p.id(),node==null?"":node.name()));}));
        m_142416_(NoeaUi.button(left+18,top+246,324,22,"Back",0xFF8A9CAD,this::m_7379_));
    }
    /**
     * The packet is read again at click time, so an action is dropped if the player has left the
     * planet or level since the last frame.
     */
    private void send(int action){ PlanetMissionPacket p=PlanetMissionClient.current(); if(p!=null)DeepSpaceNetwork.missionAction(p.id(),action); }
    @Override public void m_7379_(){f_96541_.m_91152_(parent);} 
    @Override public void m_88315_(GuiGraphics g,int mx,int my,float pt){
        // The backdrop is drawn before the pose is pushed, so it covers the whole unscaled window.
        // Everything after the push is scaled until the pop at the end.
        g.m_280509_(0,0,f_96543_,f_96544_,0xE8070C15); g.m_280168_().m_85836_(); g.m_280168_().m_85841_(scale,scale,1);
        g.m_280509_(left,top,left+360,top+280,0xFF101C2B); g.m_280637_(left,top,360,280,0xFF536D84);
        g.m_280056_(f_96547_,"PLANET / CO-OP MISSION",left+18,top+16,0xFF70E9DD,false);
        // Enabled states are worked out again every frame. Conquest is blocked while a mission is
        // active, and renaming needs own(), a nonzero status and no active mission.
        PlanetMissionPacket p=PlanetMissionClient.current(); start.f_93623_=p!=null&&p.canStart(); conquer.f_93623_=p!=null&&p.canConquer()&&!p.active(); toggle.f_93623_=p!=null; rename.f_93623_=p!=null&&p.own()&&p.status()!=0&&!p.active();
        if(p!=null){
            // An active mission always shows "Join mission". Otherwise a faction value of 3 picks
            // the claim label.
            start.m_93666_(Component.m_237113_(p.active()?"Join mission":(p.faction()==3?"Claim uninhabited planet":"Start rescue mission")));
            toggle.m_93666_(Component.m_237113_("Objective HUD: "+(p.hidden()?"OFF":"ON")));
            g.m_280554_(f_96547_,Component.m_237113_(p.objective()),left+18,top+42,322,0xFFEDF3F8);
            g.m_280554_(f_96547_,Component.m_237113_((p.active()?"Mission leader: ":"Owner: ")+(p.owner().isBlank()?"Unclaimed":p.owner())),left+18,top+69,322,0xFFFFC786);
            g.m_280554_(f_96547_,Component.m_237113_("The starter owns the planet. Nearby helpers share kill progress and completion rewards. M manages this world."),left+18,top+96,322,0xFF9FB0C2);
        } else g.m_280056_(f_96547_,"Land on a planet to manage its mission.",left+18,top+58,0xFFEDF3F8,false);
        // Mouse coordinates are divided by scale so hover checks match the scaled buttons.
        super.m_88315_(g,(int)(mx/scale),(int)(my/scale),pt); g.m_280168_().m_85849_();
    }
    // Mouse input is mapped into the scaled panel space
    @Override public boolean m_6375_(double x,double y,int b){return super.m_6375_(x/scale,y/scale,b);} 
    @Override public boolean m_6348_(double x,double y,int b){return super.m_6348_(x/scale,y/scale,b);} 
    /**
     * Drag deltas are scaled as well, so dragging moves at the same rate in panel space.
     */
    @Override public boolean m_7979_(double x,double y,int b,double dx,double dy){return super.m_7979_(x/scale,y/scale,b,dx/scale,dy/scale);} 
    @Override public boolean m_6050_(double x,double y,double d){return super.m_6050_(x/scale,y/scale,d);} 
}
