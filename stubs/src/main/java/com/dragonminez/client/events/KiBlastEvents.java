// Stand-in for the host mod's ki blast key: with no screen open, the key fires a ki blast
package com.dragonminez.client.events;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.C2S.KiBlastC2S;
import com.dragonminez.common.network.NetworkHandler;
import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class KiBlastEvents {
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || minecraft.f_91074_ == null) return;
        while (KeyBinds.KI_BLAST.m_90859_()) {
            if (minecraft.f_91080_ == null) NetworkHandler.sendToServer(new KiBlastC2S());
        }
    }
}
