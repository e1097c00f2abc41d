// Stand-in for Minecraft's advancement progress: the criteria granted, done when every requirement group has one.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class AdvancementProgress {
    private final List<List<String>> requirements;
    /**
     * Criteria granted are kept as bare names with no date, unlike Minecraft, whose criterion
     * progress records when each was obtained.
     */
    private final Set<String> granted = new LinkedHashSet<>();

    public AdvancementProgress(List<List<String>> requirements) {
        this.requirements = requirements;
    }

    private boolean known(String criterion) {
        for (List<String> group : requirements) if (group.contains(criterion)) return true;
        return false;
    }

    public boolean m_8196_(String criterion) {
        return known(criterion) && granted.add(criterion);
    }

    public boolean m_8209_(String criterion) {
        return granted.remove(criterion);
    }

    public boolean m_8193_() {
        if (requirements.isEmpty()) return false;
        for (List<String> group : requirements) {
            boolean any = false;
            for (String criterion : group) any |= granted.contains(criterion);
            if (!any) return false;
        }
        return true;
    }

    public Iterable<String> m_8220_() {
        return new ArrayList<>(granted);
    }
}
