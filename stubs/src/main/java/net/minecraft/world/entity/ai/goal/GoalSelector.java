// Stand-in for Minecraft's goal selector: the goals a mob registered with their priorities; each tick stops goals that can't continue, starts usable ones whose flags are free or held by a lower-priority interruptable goal, and ticks the running ones.
package net.minecraft.world.entity.ai.goal;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class GoalSelector {
    private final List<Entry> goals = new ArrayList<>();

    private static final class Entry {
        final int priority;
        final Goal goal;
        boolean running;

        Entry(int priority, Goal goal) {
            this.priority = priority;
            this.goal = goal;
        }
    }

    public void m_25352_(int priority, Goal goal) {
        goals.add(new Entry(priority, goal));
        goals.sort(Comparator.comparingInt(entry -> entry.priority));
    }

    public void m_25363_(Goal goal) {
        goals.removeIf(entry -> {
            if (entry.goal != goal) return false;
            if (entry.running) entry.goal.m_8041_();
            return true;
        });
    }

    /**
     * Each call checks and ticks every running goal; the game's mob runs this full pass only every
     * other tick and in between ticks just the goals that ask for every tick.
     */
    public void m_25373_() {
        for (Entry entry : List.copyOf(goals)) {
            if (entry.running && !entry.goal.m_8045_()) {
                entry.running = false;
                entry.goal.m_8041_();
            }
        }
        for (Entry entry : List.copyOf(goals)) {
            if (entry.running || !entry.goal.m_8036_() || !free(entry)) continue;
            for (Entry other : goals) {
                if (other != entry && other.running && overlaps(entry, other)) {
                    other.running = false;
                    other.goal.m_8041_();
                }
            }
            entry.running = true;
            entry.goal.m_8056_();
        }
        for (Entry entry : List.copyOf(goals)) if (entry.running) entry.goal.m_8037_();
    }

    private boolean free(Entry candidate) {
        for (Entry other : goals) {
            if (other == candidate || !other.running || !overlaps(candidate, other)) continue;
            if (other.priority <= candidate.priority || !other.goal.m_6767_()) return false;
        }
        return true;
    }

    private static boolean overlaps(Entry a, Entry b) {
        for (Goal.Flag flag : a.goal.m_7684_()) if (b.goal.m_7684_().contains(flag)) return true;
        return false;
    }
}
