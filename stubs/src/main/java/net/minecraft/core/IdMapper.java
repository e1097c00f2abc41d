// Stand-in for Minecraft's IdMapper: a number for each value, the values numbered in the order they are first asked for, and the value of a number
package net.minecraft.core;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

public class IdMapper<T> {
    private final Map<T, Integer> ids = new IdentityHashMap<>();
    private final List<T> values = new ArrayList<>();

    public int getId(T value) {
        return ids.computeIfAbsent(value, added -> {
            values.add(added);
            return values.size() - 1;
        });
    }

    public T byId(int id) {
        return values.get(id);
    }
}
