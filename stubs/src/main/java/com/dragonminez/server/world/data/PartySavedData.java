// Stand-in for the host mod's party store: parties with a leader, members and a PvP flag, kept in the overworld's saved data
package com.dragonminez.server.world.data;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.saveddata.SavedData;

public class PartySavedData extends SavedData {
    private static final String NAME = "dragonminez_parties";

    public static class PartyInstance {
        private final UUID leader;
        private final List<UUID> members = new ArrayList<>();
        private boolean pvpEnabled;

        public PartyInstance(UUID leader) {
            this.leader = leader;
            this.members.add(leader);
        }

        public UUID getLeader() {
            return this.leader;
        }

        public List<UUID> getMembers() {
            return this.members;
        }

        public boolean isPvpEnabled() {
            return this.pvpEnabled;
        }
    }

    private final Map<UUID, PartyInstance> parties = new LinkedHashMap<>();

    public static PartySavedData get(MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(PartySavedData::load, PartySavedData::new, NAME);
    }

    public PartyInstance getPartyOf(UUID player) {
        for (PartyInstance party : this.parties.values()) if (party.members.contains(player)) return party;
        return null;
    }

    public void removeParty(UUID leader) {
        if (this.parties.remove(leader) != null) m_77762_();
    }

    private static PartySavedData load(CompoundTag tag) {
        PartySavedData data = new PartySavedData();
        ListTag list = tag.m_128437_("Parties", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag row = list.m_128728_(index);
            PartyInstance party = new PartyInstance(row.m_128342_("Leader"));
            ListTag members = row.m_128437_("Members", 10);
            for (int member = 0; member < members.size(); member++) {
                UUID id = members.m_128728_(member).m_128342_("Id");
                if (!party.members.contains(id)) party.members.add(id);
            }
            party.pvpEnabled = row.m_128471_("Pvp");
            data.parties.put(party.leader, party);
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (PartyInstance party : this.parties.values()) {
            CompoundTag row = new CompoundTag();
            row.m_128362_("Leader", party.leader);
            ListTag members = new ListTag();
            for (UUID member : party.members) {
                CompoundTag id = new CompoundTag();
                id.m_128362_("Id", member);
                members.add(id);
            }
            row.m_128365_("Members", members);
            row.m_128379_("Pvp", party.pvpEnabled);
            list.add(row);
        }
        tag.m_128365_("Parties", list);
        return tag;
    }
}
