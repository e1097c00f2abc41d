package com.dramenix.noeabosses.client;

import com.dramenix.noeabosses.FusionBeastMenuPolicy;
import com.dramenix.noeabosses.FusionUnifiedFormPolicy;
import com.dramenix.noeabosses.V090Data;
import com.dragonminez.client.gui.radial.RadialLayoutStore;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.client.gui.radial.nodes.FormGroupHeadNode;
import com.dragonminez.client.gui.radial.nodes.FormSelectNode;
import com.dragonminez.client.gui.radial.nodes.MoreNode;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;

/** Builds DragonMineZ radial wheel nodes from the shared fusion form roster. */
public final class FusionUnifiedFormMenu {
    private static final int MAX_SLOTS = 5;

    private FusionUnifiedFormMenu() {}

    public static List<RadialNode> superForms(StatsData stats) {
        return raceForms(stats, "superforms", true);
    }

    public static List<RadialNode> moreForms(StatsData stats) {
        return raceForms(stats, "moreforms", false);
    }

    public static List<RadialNode> stackForms(StatsData stats) {
        List<String> races = activeRaces();
        if (races == null) return null;
        List<RadialNode> output = new ArrayList<>();
        boolean beastAvailable = FusionBeastMenuPolicy.canAttachToUltimate(
            races, stats.getSkills().getSkillLevel("beastforms"));
        Map<String, FormConfig> configured = ConfigManager.getAllStackForms();
        if (configured != null) {
            for (String stackName : configured.keySet()) {
                String allowedRace = races.stream()
                    .filter(race -> ConfigManager.getSkillsConfig().isSkillAllowedForRace(stackName, race))
                    .findFirst().orElse("");
                if (allowedRace.isBlank()) continue;
                List<String> forms = TransformationsHelper.getSelectableStackFormNames(stats, stackName);
                List<RadialNode> embedded = beastAvailable && "ultimate".equalsIgnoreCase(stackName)
                    ? List.of(new FormGroupHeadNode("saiyan", "beastforms", "beast", false, List.of()))
                    : List.of();
                FormGroupHeadNode group = groupHead(allowedRace, stackName, forms, "stackforms", true, embedded);
                if (group != null) output.add(group);
            }
        }
        return finish(stats, "stackforms", output);
    }

    private static List<RadialNode> raceForms(StatsData stats, String category, boolean superCategory) {
        List<String> races = activeRaces();
        if (races == null) return null;
        List<RadialNode> output = new ArrayList<>();
        // Group/form pairs already listed under an earlier race are skipped.
        Set<String> emittedForms = new HashSet<>();
        for (String race : races) {
            Map<String, FormConfig> groups = ConfigManager.getAllFormsForRace(race);
            if (groups == null) continue;
            for (String groupName : groups.keySet()) {
                // The Beast stands alone here unless the stack forms put it under a selectable Ultimate.
                if (FusionBeastMenuPolicy.isStandaloneBeastGroup(groupName)
                        && !TransformationsHelper.getSelectableStackFormNames(stats, "ultimate").isEmpty()) continue;
                FormConfig group = ConfigManager.getFormGroup(race, groupName);
                if (group == null) continue;
                String type = group.getFormType() == null ? "" : group.getFormType().toLowerCase(Locale.ROOT);
                boolean superGroup = type.contains("super") || type.contains("legendary") || type.contains("android");
                if (superGroup != superCategory) continue;
                String skillId = TransformationsHelper.getSkillNameForType(type);
                if (!ConfigManager.getSkillsConfig().isSkillAllowedForRace(skillId, race)) continue;
                List<String> allowed = new ArrayList<>();
                for (String form : TransformationsHelper.getSelectableFormNames(stats, race, groupName)) {
                    if (emittedForms.add(groupName + "\u0000" + form)) allowed.add(form);
                }
                FormGroupHeadNode head = groupHead(race, groupName, allowed, category, false, List.of());
                if (head != null) output.add(head);
            }
        }
        return finish(stats, category, output);
    }

    /** Null when the local player does not own the unified form menu. */
    private static List<String> activeRaces() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) return null;
        V090Data data = V090ClientState.local();
        return FusionUnifiedFormPolicy.ownsUnifiedMenu(data, minecraft.f_91074_.m_20148_())
            ? FusionUnifiedFormPolicy.availableRaces(data) : null;
    }

    /**
     * The first form becomes the group head; the remaining forms and any extra nodes become its children.
     */
    private static FormGroupHeadNode groupHead(String race, String group, List<String> forms,
                                               String category, boolean stack,
                                               List<RadialNode> extraChildren) {
        if (forms == null || forms.isEmpty()) return null;
        List<RadialNode> children = new ArrayList<>();
        for (int i = 1; i < forms.size(); i++) {
            children.add(new FormSelectNode(race, group, forms.get(i), stack));
        }
        if (extraChildren != null) children.addAll(extraChildren);
        children = new ArrayList<>(cap(category + ":" + group, children));
        return new FormGroupHeadNode(race, group, forms.get(0), stack, children);
    }

    private static List<RadialNode> finish(StatsData stats, String category, List<RadialNode> nodes) {
        nodes.sort((left, right) -> String.CASE_INSENSITIVE_ORDER.compare(
            left.label(stats).getString(), right.label(stats).getString()));
        return cap(category, nodes);
    }

    private static List<RadialNode> cap(String category, List<RadialNode> nodes) {
        List<RadialNode> ordered = new ArrayList<>(RadialLayoutStore.applyOrder(category, nodes));
        if (ordered.size() <= MAX_SLOTS) return ordered;
        List<RadialNode> visible = new ArrayList<>(ordered.subList(0, MAX_SLOTS - 1));
        visible.add(new MoreNode(category, new ArrayList<>(ordered)));
        return visible;
    }
}
