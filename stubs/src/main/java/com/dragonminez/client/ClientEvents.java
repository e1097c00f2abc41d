// Stand-in for the host mod's client event subscribers: the handlers of flight, lock-on, camera, technique keys, ki sense, menu, flight, combat and action keys, character creation and player, hand and after-world rendering that the host registers on the game bus when it loads, and the renderers of its masters and saga fighters
package com.dragonminez.client;

import com.dragonminez.client.events.CharacterCreatorEvents;
import com.dragonminez.client.events.ClientStatsEvents;
import com.dragonminez.client.events.CombatInputEvents;
import com.dragonminez.client.events.FlightKeyEvents;
import com.dragonminez.client.events.FlySkillEvent;
import com.dragonminez.client.events.KiBlastEvents;
import com.dragonminez.client.events.ForgeClientEvents;
import com.dragonminez.client.events.LockOnEvent;
import com.dragonminez.client.events.MenuKeyEvents;
import com.dragonminez.client.render.camera.OverShoulderCamera;
import com.dragonminez.client.systems.kisense.KiSenseScan;
import java.util.List;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public final class ClientEvents {
    private ClientEvents() {
    }

    public static void register(IEventBus bus) {
        for (Class<?> handlers : List.of(FlySkillEvent.class, LockOnEvent.class, OverShoulderCamera.class, ClientStatsEvents.class, KiSenseScan.class,
                ForgeClientEvents.class, MenuKeyEvents.class, CharacterCreatorEvents.class, FlightKeyEvents.class,
                CombatInputEvents.class, KiBlastEvents.class)) bus.register(handlers);
        FMLJavaModLoadingContext.get().getModEventBus().addListener(EventPriority.NORMAL, false, EntityRenderersEvent.RegisterRenderers.class,
                ForgeClientEvents::registerRenderers);
    }
}
