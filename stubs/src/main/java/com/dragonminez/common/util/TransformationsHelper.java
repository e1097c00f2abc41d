// Stand-in for the host mod's transformation helpers: forms unlocked by skill level, the next form of a group, reverting to base
package com.dragonminez.common.util;

import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.stats.character.Character;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Forms come from the config groups given by ConfigManager, in the iteration order of each group's
 * form map; a group's skill level, read under its form type or else the group name, unlocks each
 * form whose unlock level it reaches, and level 0 unlocks none. The next form is the one after the
 * active form in that list, the first from the base, and null after the last; reverting clears
 * both the form and the stack form.
 */
public class TransformationsHelper {
    public static class OrderedFormEntry {
        private final String groupName;
        private final FormConfig.FormData formData;

        public OrderedFormEntry(String groupName, FormConfig.FormData formData) {
            this.groupName = groupName;
            this.formData = formData;
        }

        public String getGroupName() {
            return this.groupName;
        }

        public FormConfig.FormData getFormData() {
            return this.formData;
        }
    }

    public static String getSkillNameForType(String type) {
        return type;
    }

    public static boolean isScriptedFormType(String type) {
        return false;
    }

    private static List<FormConfig.FormData> unlocked(FormConfig group, int level) {
        List<FormConfig.FormData> result = new ArrayList<>();
        if (group == null || group.getForms() == null) return result;
        for (FormConfig.FormData form : group.getForms().values()) {
            if (form != null && level > 0 && form.getUnlockOnSkillLevel() <= level) result.add(form);
        }
        return result;
    }

    private static int level(StatsData stats, FormConfig group, String groupName) {
        String skill = group == null || group.getFormType() == null || group.getFormType().isEmpty() ? groupName : group.getFormType();
        return stats.getSkills().getSkillLevel(getSkillNameForType(skill));
    }

    public static List<FormConfig.FormData> getUnlockedForms(StatsData stats, String race, String group) {
        FormConfig config = ConfigManager.getFormGroup(race, group);
        return unlocked(config, level(stats, config, group));
    }

    public static List<FormConfig.FormData> getUnlockedStackForms(StatsData stats, String group) {
        FormConfig config = ConfigManager.getStackFormGroup(group);
        return unlocked(config, level(stats, config, group));
    }

    public static List<String> getSelectableFormNames(StatsData stats, String race, String group) {
        return getUnlockedForms(stats, race, group).stream().map(FormConfig.FormData::getName).toList();
    }

    public static List<String> getSelectableStackFormNames(StatsData stats, String group) {
        return getUnlockedStackForms(stats, group).stream().map(FormConfig.FormData::getName).toList();
    }

    public static boolean isSelectableForm(StatsData stats, String group, String form) {
        return getSelectableFormNames(stats, stats.getCharacter().getRace(), group).contains(form);
    }

    public static String getTransformTargetGroup(StatsData stats) {
        Character character = stats.getCharacter();
        return character.getSelectedFormGroup().isEmpty() ? character.getActiveFormGroup() : character.getSelectedFormGroup();
    }

    private static FormConfig.FormData after(List<FormConfig.FormData> forms, String current) {
        if (forms.isEmpty()) return null;
        if (current == null || current.isEmpty()) return forms.get(0);
        for (int index = 0; index < forms.size() - 1; index++) if (current.equals(forms.get(index).getName())) return forms.get(index + 1);
        return null;
    }

    public static FormConfig.FormData getNextFormCandidate(StatsData stats) {
        Character character = stats.getCharacter();
        String group = getTransformTargetGroup(stats);
        FormConfig config = ConfigManager.getFormGroup(character.getRace(), group);
        if (config == null || config.getForms() == null) return null;
        String current = group.equals(character.getActiveFormGroup()) ? character.getActiveForm() : "";
        // From another group the form selected on the wheel is taken.
        if (current.isEmpty() && group.equals(character.getSelectedFormGroup()) && config.getForms().containsKey(character.getSelectedForm())) return config.getForms().get(character.getSelectedForm());
        return after(new ArrayList<>(config.getForms().values()), current);
    }

    public static FormConfig.FormData getNextAvailableForm(StatsData stats) {
        Character character = stats.getCharacter();
        String group = getTransformTargetGroup(stats);
        String current = group.equals(character.getActiveFormGroup()) ? character.getActiveForm() : "";
        return after(getUnlockedForms(stats, character.getRace(), group), current);
    }

    public static FormConfig.FormData getNextAvailableStackForm(StatsData stats) {
        Character character = stats.getCharacter();
        String group = character.getSelectedStackFormGroup().isEmpty() ? character.getActiveStackFormGroup() : character.getSelectedStackFormGroup();
        String current = group.equals(character.getActiveStackFormGroup()) ? character.getActiveStackForm() : "";
        return after(getUnlockedStackForms(stats, group), current);
    }

    public static boolean hasGodFormActive(StatsData stats) {
        return "godforms".equals(stats.getCharacter().getActiveFormGroup());
    }

    public static boolean hasAntiKiCloak(Player player) {
        return false;
    }

    public static void revertToBaseForm(ServerPlayer player, StatsData stats) {
        revertToBaseForm(player, stats, false);
    }

    /** Leaves the active form and stack form; true when there was one to leave. */
    public static boolean revertToBaseForm(ServerPlayer player, StatsData stats, boolean forced) {
        Character character = stats.getCharacter();
        boolean reverted = character.hasActiveForm() || character.hasActiveStackForm();
        character.clearActiveForm(player, !forced);
        character.clearActiveStackForm(player, !forced);
        return reverted;
    }

    /** The form before the active one in its group's order, or null from the first form or the base. */
    public static FormConfig.FormData getPreviousForm(StatsData stats) {
        Character character = stats.getCharacter();
        FormConfig config = ConfigManager.getFormGroup(character.getRace(), character.getActiveFormGroup());
        if (config == null || config.getForms() == null) return null;
        FormConfig.FormData previous = null;
        for (FormConfig.FormData form : config.getForms().values()) {
            if (form.getName().equals(character.getActiveForm())) return previous;
            previous = form;
        }
        return null;
    }

    public static boolean isSelectableStackForm(StatsData stats, String group, String form) {
        return getSelectableStackFormNames(stats, group).contains(form);
    }

    /** A form is entered at once, without charging, once its mastery reaches the form's free-transform mastery. */
    public static boolean meetsFreeTransformMasteryFor(StatsData stats, String group, FormConfig.FormData form, boolean stack) {
        if (form == null) return false;
        Double required = form.getAllowFreeTransformOnMastery();
        if (required == null || required <= 0.0D) return true;
        Character character = stats.getCharacter();
        return (stack ? character.getStackFormMasteries() : character.getFormMasteries()).getMastery(group, form.getName()) >= required;
    }

    public static List<OrderedFormEntry> getOrderedFormsForRace(String race, List<String> preferredOrder) {
        Map<String, FormConfig> groups = new LinkedHashMap<>();
        Map<String, FormConfig> all = ConfigManager.getAllFormsForRace(race);
        for (String group : preferredOrder) if (all.containsKey(group)) groups.put(group, all.get(group));
        groups.putAll(all);
        List<OrderedFormEntry> entries = new ArrayList<>();
        groups.forEach((name, group) -> {
            if (group.getForms() != null) for (FormConfig.FormData form : group.getForms().values()) entries.add(new OrderedFormEntry(name, form));
        });
        return entries;
    }
}
