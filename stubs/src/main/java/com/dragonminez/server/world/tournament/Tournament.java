// Stand-in for the host mod's tournament: runs with their entrants, eliminations and finish, kept per level in saved data;
// a player signs up with their party through /dmztournament signup <id> and leaves with /dmztournament leave
package com.dragonminez.server.world.tournament;

import com.dragonminez.common.quest.PartyManager;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class Tournament {
    public static class Manager {
        @SubscribeEvent
        public static void onRegisterCommands(RegisterCommandsEvent event) {
            event.getDispatcher().register(Commands.m_82127_("dmztournament")
                    .then(Commands.m_82127_("signup").then(Commands.m_82129_("id", StringArgumentType.word()).executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        player.m_213846_(signUp(player, StringArgumentType.getString(context, "id"), player.m_20183_()));
                        return 1;
                    })))
                    .then(Commands.m_82127_("leave").executes(context -> {
                        ServerPlayer player = context.getSource().m_81375_();
                        Progress progress = Progress.get(player.m_284548_());
                        Run run = progress.runOf(player.m_20148_());
                        if (run == null || run.finished) return 0;
                        run.eliminated.add(player.m_20148_());
                        run.finished = run.eliminated.containsAll(run.entrants);
                        progress.m_77762_();
                        player.m_213846_(Component.m_237113_("You left the " + run.id + " tournament."));
                        return 1;
                    })));
        }

        /** The leader and the leader's party enter a new run of the tournament held at the centre. */
        public static Component signUp(ServerPlayer leader, String id, BlockPos center) {
            Progress progress = Progress.get(leader.m_284548_());
            Run current = progress.runOf(leader.m_20148_());
            if (current != null && !current.finished && !current.eliminated.contains(leader.m_20148_())) {
                return Component.m_237113_("You are already signed up for the " + current.id + " tournament.");
            }
            Run run = new Run();
            run.id = id;
            run.entrants.add(leader.m_20148_());
            if (PartyManager.isInParty(leader)) {
                for (ServerPlayer member : PartyManager.getAllPartyMembers(leader)) run.entrants.add(member.m_20148_());
            }
            progress.runs.add(0, run);
            progress.m_77762_();
            return Component.m_237113_("Signed up for the " + id + " tournament at " + center.m_123344_() + " with " + run.entrants.size() + " fighter(s).");
        }
    }

    public static class Run {
        private String id = "";
        private final Set<UUID> entrants = new LinkedHashSet<>();
        private final Set<UUID> eliminated = new LinkedHashSet<>();
        private boolean finished;

        public boolean isFinished() {
            return this.finished;
        }

        public boolean isEliminated(UUID player) {
            return this.eliminated.contains(player);
        }

        CompoundTag save() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Entrants", join(this.entrants));
            tag.m_128359_("Eliminated", join(this.eliminated));
            tag.m_128379_("Finished", this.finished);
            tag.m_128359_("Id", this.id);
            return tag;
        }

        static Run load(CompoundTag tag) {
            Run run = new Run();
            split(tag.m_128461_("Entrants"), run.entrants);
            split(tag.m_128461_("Eliminated"), run.eliminated);
            run.finished = tag.m_128471_("Finished");
            run.id = tag.m_128461_("Id");
            return run;
        }

        private static String join(Set<UUID> ids) {
            return String.join(",", ids.stream().map(UUID::toString).toList());
        }

        private static void split(String joined, Set<UUID> into) {
            for (String id : joined.split(",")) if (!id.isEmpty()) into.add(UUID.fromString(id));
        }
    }

    public static class Progress extends SavedData {
        private static final String NAME = "dragonminez_tournaments";
        private final List<Run> runs = new ArrayList<>();

        public static Progress get(ServerLevel level) {
            return level.m_8895_().m_164861_(Progress::load, Progress::new, NAME);
        }

        public Run runOf(UUID player) {
            for (Run run : this.runs) if (run.entrants.contains(player)) return run;
            return null;
        }

        private static Progress load(CompoundTag tag) {
            Progress progress = new Progress();
            ListTag list = tag.m_128437_("Runs", 10);
            for (int index = 0; index < list.size(); index++) progress.runs.add(Run.load(list.m_128728_(index)));
            return progress;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Run run : this.runs) list.add(run.save());
            tag.m_128365_("Runs", list);
            return tag;
        }
    }
}
