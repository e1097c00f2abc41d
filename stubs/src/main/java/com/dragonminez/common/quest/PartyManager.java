// Stand-in for the host mod's party manager: party membership, leadership and PvP read from the party store
package com.dragonminez.common.quest;

import com.dragonminez.server.world.data.PartySavedData;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class PartyManager {
    private static PartySavedData.PartyInstance party(ServerPlayer player) {
        return PartySavedData.get(player.f_8924_).getPartyOf(player.m_20148_());
    }

    public static boolean isInParty(ServerPlayer player) {
        return party(player) != null;
    }

    public static boolean isPartyLeader(ServerPlayer player) {
        PartySavedData.PartyInstance party = party(player);
        return party != null && party.getLeader().equals(player.m_20148_());
    }

    public static boolean areInSameParty(ServerPlayer first, ServerPlayer second) {
        PartySavedData.PartyInstance party = party(first);
        return party != null && party.getMembers().contains(second.m_20148_());
    }

    public static boolean isPartyPvpEnabled(ServerPlayer player) {
        PartySavedData.PartyInstance party = party(player);
        return party != null && party.isPvpEnabled();
    }

    public static List<ServerPlayer> getAllPartyMembers(ServerPlayer player) {
        List<ServerPlayer> members = new ArrayList<>();
        PartySavedData.PartyInstance party = party(player);
        if (party == null) {
            members.add(player);
            return members;
        }
        for (UUID id : party.getMembers()) {
            ServerPlayer member = player.f_8924_.m_6846_().m_11259_(id);
            if (member != null) members.add(member);
        }
        return members;
    }

    public static void endFusionParty(ServerPlayer player) {
        PartySavedData.PartyInstance party = party(player);
        if (party != null && party.getLeader().equals(player.m_20148_())) PartySavedData.get(player.f_8924_).removeParty(party.getLeader());
    }
}
