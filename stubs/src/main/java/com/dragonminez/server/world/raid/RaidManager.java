// Stand-in for the host mod's raid manager: loads the raid types when the server starts, starts a raid for a leader and the leader's party, and ticks the running raids each server tick
package com.dragonminez.server.world.raid;

import com.dragonminez.common.quest.Difficulty;
import com.dragonminez.server.world.data.PartySavedData;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerAboutToStartEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class RaidManager {
    /** This host configures no raids of its own; the types come from the definitions handed to reload. */
    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        RaidTypes.reload(new LinkedHashMap<>());
    }

    public static Raid startRaid(ServerLevel level, BlockPos center, ServerPlayer leader, String type) {
        RaidType raidType = RaidTypes.get(type);
        if (raidType == null) return null;
        Set<UUID> participants = new LinkedHashSet<>();
        participants.add(leader.m_20148_());
        PartySavedData.PartyInstance party = PartySavedData.get(level.m_7654_()).getPartyOf(leader.m_20148_());
        if (party != null) participants.addAll(party.getMembers());
        Raid raid = new Raid(UUID.randomUUID(), type, level.m_46472_(), center, participants, Difficulty.NORMAL);
        RaidSavedData.get(level.m_7654_()).addRaid(raid);
        leader.m_213846_(Component.m_237113_(raidType.definition().getDisplayName() + " begins!"));
        return raid;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        for (Raid raid : List.copyOf(RaidSavedData.get(server).getRaids())) {
            ServerLevel level = server.m_129880_(raid.getDimension());
            if (!raid.isFinished() && level != null) raid.tick(level);
        }
    }
}
