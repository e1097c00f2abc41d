// Stand-in for the host mod's saved radial layout: the order of nodes per category, by order key
package com.dragonminez.client.gui.radial;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RadialLayoutStore {
    private static final Map<String, List<String>> ORDERS = new HashMap<>();

    public static List<RadialNode> applyOrder(String category, List<RadialNode> nodes) {
        List<String> order = ORDERS.get(category);
        List<RadialNode> ordered = new ArrayList<>(nodes);
        if (order == null) return ordered;
        ordered.sort(Comparator.comparingInt(node -> {
            int index = order.indexOf(node.orderKey());
            return index < 0 ? Integer.MAX_VALUE : index;
        }));
        return ordered;
    }
}
