// Stand-in for Minecraft's state definition: the properties of an owner and every state they make.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    public interface Factory<O, S> {
        S create(O owner, ImmutableMap<Property<?>, Comparable<?>> values);
    }

    private final O owner;
    private final ImmutableMap<String, Property<?>> properties;
    private final ImmutableList<S> states;

    protected StateDefinition(O owner, Factory<O, S> factory, Map<String, Property<?>> properties) {
        this.owner = owner;
        this.properties = ImmutableMap.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.m_6908_()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(partial);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new LinkedHashMap<>();
        List<S> all = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            S state = factory.create(owner, ImmutableMap.copyOf(values));
            byValues.put(values, state);
            all.add(state);
        }
        for (S state : all) state.m_61133_(byValues);
        this.states = ImmutableList.copyOf(all);
    }

    public S m_61090_() {
        return states.get(0);
    }

    /** getPossibleStates: every state, in a fixed order. */
    public ImmutableList<S> m_61056_() {
        return states;
    }

    public Property<?> m_61081_(String name) {
        return properties.get(name);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                // Only a repeated name is refused here; Minecraft also refuses a property whose
                // name or value names break its naming pattern, or that has fewer than two values.
                if (properties.containsKey(property.m_61708_())) throw new IllegalArgumentException("Duplicate property " + property.m_61708_());
                properties.put(property.m_61708_(), property);
            }
            return this;
        }

        public StateDefinition<O, S> m_61101_(Factory<O, S> factory) {
            return new StateDefinition<>(owner, factory, properties);
        }
    }
}
