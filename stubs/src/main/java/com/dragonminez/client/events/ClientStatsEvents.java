// Stand-in for the host mod's client stats input: each client tick a held technique slot key selects that slot, here and on the server, and the server is told when the ki charge key goes down or up, and when the action key is pressed or let go
package com.dragonminez.client.events;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.C2S.ExecuteActionC2S;
import com.dragonminez.common.network.C2S.KiChargeC2S;
import com.dragonminez.common.network.C2S.TechniqueSlotC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraftforge.client.event.InputEvent;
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

    /** As the action key is pressed with no screen open, or let go, on the client where it was. */
    @SubscribeEvent
    public static void onKeyInput(InputEvent.Key event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || event.getAction() == 2 || !KeyBinds.ACTION.m_90832_(event.getKey(), event.getScanCode())) return;
        if (event.getAction() == 1 && minecraft.f_91080_ != null) return;
        NetworkHandler.sendToServer(new ExecuteActionC2S(ExecuteActionC2S.ActionType.POWER_UP, event.getAction() == 1));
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
