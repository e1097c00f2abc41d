// Stand-in for the host mod's tournament: runs with their entrants, eliminations and finish, kept per level in saved data
package com.dragonminez.server.world.tournament;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class Tournament {
    public static class Manager {
    }

    public static class Run {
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
            return tag;
        }

        static Run load(CompoundTag tag) {
            Run run = new Run();
            split(tag.m_128461_("Entrants"), run.entrants);
            split(tag.m_128461_("Eliminated"), run.eliminated);
            run.finished = tag.m_128471_("Finished");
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
