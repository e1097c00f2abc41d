// Stand-in for the host mod's client event subscribers: the handlers of flight, lock-on, camera, technique keys, ki sense, menu keys and player, hand and after-world rendering that the host registers on the game bus when it loads
package com.dragonminez.client;

import com.dragonminez.client.events.CharacterCreatorEvents;
import com.dragonminez.client.events.ClientStatsEvents;
import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.client.events.KiBlastEvents;
import com.dragonminez.client.events.ForgeClientEvents;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.events.MenuKeyEvents;
import com.dragonminez.client.render.camera.OverShoulderCamera;
import com.dragonminez.client.systems.kisense.KiSenseScan;
import java.util.List;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ClientEvents {
    private ClientEvents() {
    }

    public static void register(IEventBus bus) {
        for (Class<?> handlers : List.of(FlySkillEvent.class, LockOnEvent.class, OverShoulderCamera.class, ClientStatsEvents.class, KiSenseScan.class,
                ForgeClientEvents.class, MenuKeyEvents.class, CharacterCreatorEvents.class, KiBlastEvents.class)) bus.register(handlers);
    }
}
