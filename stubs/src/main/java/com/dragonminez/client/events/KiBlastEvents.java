// Stand-in for the host mod's ki attack key: with no screen open, the key charges the selected technique while it is held and fires it when it is let go; a tap fires it at once
package com.dragonminez.client.events;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.C2S.KiBlastC2S;
import com.dragonminez.common.network.NetworkHandler;
import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class KiBlastEvents {
    private static boolean held;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || minecraft.f_91074_ == null) return;
        boolean pressed = false;
        while (KeyBinds.KI_BLAST.m_90859_()) pressed = true;
        boolean down = KeyBinds.KI_BLAST.m_90857_() && minecraft.f_91080_ == null;
        if (!held && (down || pressed && minecraft.f_91080_ == null)) {
            held = true;
            NetworkHandler.sendToServer(new KiBlastC2S(true));
        }
        if (held && !down) {
            held = false;
            NetworkHandler.sendToServer(new KiBlastC2S(false));
        }
    }
}
