// Stand-in for the host mod's server event subscribers: the handlers of raids, world bosses, tournaments, Hell stampedes, combat, training, action charge, fusion, form status, stats, techniques, quests, parties, NPC placements and data reload that the host registers on the game bus when it loads
package com.dragonminez.server;

import com.dragonminez.common.spacepod.SpacePodDestinationRegistry;
import com.dragonminez.common.stats.techniques.TechniqueDispatcher;
import com.dragonminez.server.events.players.OtherworldEvents;
import com.dragonminez.server.events.HellStampedeEvents;
import com.dragonminez.server.events.QuestEvents;
import com.dragonminez.server.events.players.StatsEvents;
import com.dragonminez.server.events.players.TPGainEvents;
import com.dragonminez.server.events.players.actionmode.ActionChargeHandler;
import com.dragonminez.server.events.players.combat.CombatEvent;
import com.dragonminez.server.events.players.statuseffect.FusionStatusHandler;
import com.dragonminez.server.events.players.statuseffect.TransformStatusHandler;
import com.dragonminez.server.world.dimension.OtherworldTournamentGrounds;
import com.dragonminez.server.world.npc.NPCPlacementManager;
import com.dragonminez.server.world.raid.RaidManager;
import com.dragonminez.server.world.raid.RaidTriggerEvents;
import com.dragonminez.server.world.data.PartySavedData;
import com.dragonminez.server.world.tournament.Tournament;
import com.dragonminez.server.world.worldboss.WorldBossManager;
import java.util.List;
import net.minecraftforge.eventbus.api.IEventBus;

public final class ServerEvents {
    private ServerEvents() {
    }

    public static void register(IEventBus bus) {
        for (Class<?> handlers : List.of(RaidManager.class, RaidTriggerEvents.class, Tournament.Manager.class, WorldBossManager.class, CombatEvent.class,
                TPGainEvents.class, ActionChargeHandler.class, FusionStatusHandler.class, StatsEvents.class, SpacePodDestinationRegistry.class,
                QuestEvents.class, OtherworldEvents.class, OtherworldTournamentGrounds.class, NPCPlacementManager.class, TransformStatusHandler.class, HellStampedeEvents.class, TechniqueDispatcher.class,
                PartySavedData.class)) bus.register(handlers);
    }
}
