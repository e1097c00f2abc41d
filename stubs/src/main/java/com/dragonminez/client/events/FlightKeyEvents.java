// Stand-in for the host mod's flight keys: the fly key asks the server to start or stop flying, the flight mode key to switch between native and combat flight
package com.dragonminez.client.events;

import com.dragonminez.client.util.KeyBinds;
import com.dragonminez.common.network.C2S.FlightModeC2S;
import com.dragonminez.common.network.C2S.FlyToggleC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.stats.StatsCapability;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.StatsProvider;
import net.minecraft.client.Minecraft;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class FlightKeyEvents {
    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.END || minecraft.f_91074_ == null || minecraft.f_91080_ != null) return;
        StatsData stats = StatsProvider.get(StatsCapability.INSTANCE, minecraft.f_91074_).orElse(null);
        if (stats == null) return;
        if (KeyBinds.FLY_KEY.m_90859_()) NetworkHandler.sendToServer(new FlyToggleC2S(!minecraft.f_91074_.m_150110_().f_35935_));
        if (KeyBinds.FLIGHT_MODE_KEY.m_90859_()) NetworkHandler.sendToServer(new FlightModeC2S(stats.getStatus().getFlightMode() == 1 ? 0 : 1));
    }
}
