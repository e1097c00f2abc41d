// Stand-in for the host mod's party store: parties with a leader, members and a PvP flag, kept in the overworld's saved data;
// a player forms one through /dmzparty invite <player>, which the invited player joins with /dmzparty accept, and leaves with /dmzparty leave
package com.dragonminez.server.world.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class PartySavedData extends SavedData {
    private static final String NAME = "dragonminez_parties";
    /** The leader each invited player was last invited by, until accepted. */
    private static final Map<UUID, UUID> INVITATIONS = new HashMap<>();

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("dmzparty")
                .then(Commands.m_82127_("invite").then(Commands.m_82129_("player", EntityArgument.m_91466_()).executes(context -> {
                    ServerPlayer leader = context.getSource().m_81375_();
                    ServerPlayer invited = EntityArgument.m_91474_(context, "player");
                    PartySavedData data = get(leader.f_8924_);
                    PartyInstance party = data.getPartyOf(leader.m_20148_());
                    if (party != null && !party.leader.equals(leader.m_20148_())) return tell(leader, "Only your party's leader invites.");
                    if (invited == leader || data.getPartyOf(invited.m_20148_()) != null) return tell(leader, invited.m_36316_().getName() + " is already in a party.");
                    INVITATIONS.put(invited.m_20148_(), leader.m_20148_());
                    tell(invited, leader.m_36316_().getName() + " invites you to their party: /dmzparty accept");
                    return tell(leader, "Invited " + invited.m_36316_().getName() + " to your party.");
                })))
                .then(Commands.m_82127_("accept").executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    UUID leaderId = INVITATIONS.remove(player.m_20148_());
                    ServerPlayer leader = leaderId == null ? null : player.f_8924_.m_6846_().m_11259_(leaderId);
                    PartySavedData data = get(player.f_8924_);
                    PartyInstance party = leader == null ? null : data.getPartyOf(leaderId);
                    if (leader == null || data.getPartyOf(player.m_20148_()) != null || party != null && !party.leader.equals(leaderId)) {
                        return tell(player, "You have no party invitation to accept.");
                    }
                    if (party == null) data.parties.put(leaderId, party = new PartyInstance(leaderId));
                    party.members.add(player.m_20148_());
                    data.m_77762_();
                    for (UUID member : party.members) {
                        ServerPlayer online = player.f_8924_.m_6846_().m_11259_(member);
                        if (online != null) tell(online, player.m_36316_().getName() + " joined " + leader.m_36316_().getName() + "'s party.");
                    }
                    return 1;
                }))
                .then(Commands.m_82127_("leave").executes(context -> {
                    ServerPlayer player = context.getSource().m_81375_();
                    PartySavedData data = get(player.f_8924_);
                    PartyInstance party = data.getPartyOf(player.m_20148_());
                    if (party == null) return tell(player, "You are not in a party.");
                    // A party ends with its leader, or when one member is left.
                    party.members.remove(player.m_20148_());
                    if (party.leader.equals(player.m_20148_()) || party.members.size() < 2) data.parties.remove(party.leader);
                    data.m_77762_();
                    return tell(player, "You left the party.");
                })));
    }

    private static int tell(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_(message));
        return 1;
    }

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
