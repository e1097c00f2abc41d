// Stand-in for the host mod's radial form nodes: the form wheel's super, other and stack form groups the player has unlocked, one head node a group with its further forms under it
package com.dragonminez.client.gui.radial.nodes;

import com.dragonminez.client.gui.radial.RadialLayoutStore;
import com.dragonminez.client.gui.radial.RadialNode;
import com.dragonminez.common.config.ConfigManager;
import com.dragonminez.common.config.FormConfig;
import com.dragonminez.common.stats.StatsData;
import com.dragonminez.common.util.TransformationsHelper;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RadialForms {
    private static final int MAX_SLOTS = 5;

    /** The form wheel: one category node each for super forms, other forms and stack forms that has any. */
    public static List<RadialNode> root(StatsData stats) {
        List<RadialNode> categories = new ArrayList<>();
        for (Map.Entry<String, List<RadialNode>> category : Map.of("superforms", superForms(stats), "moreforms", moreForms(stats),
                "stackforms", stackForms(stats)).entrySet()) {
            if (!category.getValue().isEmpty()) categories.add(new MoreNode(category.getKey(), category.getValue()));
        }
        categories.sort((left, right) -> ((MoreNode) left).categoryKey().compareTo(((MoreNode) right).categoryKey()));
        return categories;
    }

    private static List<RadialNode> superForms(StatsData stats) {
        return raceForms(stats, "superforms", true);
    }

    private static List<RadialNode> moreForms(StatsData stats) {
        return raceForms(stats, "moreforms", false);
    }

    private static List<RadialNode> stackForms(StatsData stats) {
        List<RadialNode> nodes = new ArrayList<>();
        for (String group : ConfigManager.getAllStackForms().keySet()) {
            RadialNode head = groupHead(stats.getCharacter().getRaceName(), group,
                    TransformationsHelper.getSelectableStackFormNames(stats, group), true);
            if (head != null) nodes.add(head);
        }
        return cap("stackforms", nodes);
    }

    /** Super forms are the groups of a super, legendary or android type; the others are the rest. */
    private static List<RadialNode> raceForms(StatsData stats, String category, boolean superCategory) {
        String race = stats.getCharacter().getRaceName();
        List<RadialNode> nodes = new ArrayList<>();
        for (Map.Entry<String, FormConfig> group : ConfigManager.getAllFormsForRace(race).entrySet()) {
            String type = group.getValue().getFormType() == null ? "" : group.getValue().getFormType().toLowerCase(Locale.ROOT);
            boolean superGroup = type.contains("super") || type.contains("legendary") || type.contains("android");
            if (superGroup != superCategory) continue;
            RadialNode head = groupHead(race, group.getKey(), TransformationsHelper.getSelectableFormNames(stats, race, group.getKey()), false);
            if (head != null) nodes.add(head);
        }
        return cap(category, nodes);
    }

    private static RadialNode groupHead(String race, String group, List<String> forms, boolean stack) {
        if (forms.isEmpty()) return null;
        List<RadialNode> children = new ArrayList<>();
        for (String form : forms.subList(1, forms.size())) children.add(new FormSelectNode(race, group, form, stack));
        return new FormGroupHeadNode(race, group, forms.get(0), stack, children);
    }

    /** At most five slots; past that the fifth holds the rest. */
    private static List<RadialNode> cap(String category, List<RadialNode> nodes) {
        List<RadialNode> ordered = RadialLayoutStore.applyOrder(category, nodes);
        if (ordered.size() <= MAX_SLOTS) return ordered;
        List<RadialNode> shown = new ArrayList<>(ordered.subList(0, MAX_SLOTS - 1));
        shown.add(new MoreNode(category, ordered.subList(MAX_SLOTS - 1, ordered.size())));
        return shown;
    }
}
