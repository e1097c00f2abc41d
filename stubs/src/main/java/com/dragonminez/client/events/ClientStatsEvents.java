// Stand-in for the host mod's client stats input: each client tick a held technique slot key selects that slot, here and on the server, and the server is told when the ki charge key goes down or up
package com.dragonminez.client.events;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.C2S.KiChargeC2S;
import com.dragonminez.common.network.C2S.TechniqueSlotC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class ClientStatsEvents {
    private static boolean charging;

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).orElse(null);
        if (data == null) return;
        handleTechniqueSlotInput(data, false);
        if (KeyBinds.KI_CHARGE.m_90857_() != charging) {
            charging = !charging;
            NetworkHandler.sendToServer(new KiChargeC2S(charging));
        }
    }

    private static void handleTechniqueSlotInput(StatsData data, boolean quickCharge) {
        for (int slot = 0; slot < KeyBinds.TECHNIQUE_SLOTS.length; slot++) {
            if (KeyBinds.isChordDown(KeyBinds.TECHNIQUE_SLOTS[slot]) && data.getTechniques().getSelectedSlot() != slot) {
                data.getTechniques().selectSlot(slot);
                NetworkHandler.sendToServer(new TechniqueSlotC2S(slot, ""));
            }
        }
    }
}
