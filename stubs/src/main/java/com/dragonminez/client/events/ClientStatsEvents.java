// Stand-in for the host mod's client stats input: each client tick a held technique slot key selects that slot
package com.dragonminez.client.events;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class ClientStatsEvents {
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        StatsData data = StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).orElse(null);
        if (data != null) handleTechniqueSlotInput(data, false);
    }

    private static void handleTechniqueSlotInput(StatsData data, boolean quickCharge) {
        for (int slot = 0; slot < KeyBinds.TECHNIQUE_SLOTS.length; slot++) {
            if (KeyBinds.isChordDown(KeyBinds.TECHNIQUE_SLOTS[slot])) data.getTechniques().selectSlot(slot);
        }
    }
}
