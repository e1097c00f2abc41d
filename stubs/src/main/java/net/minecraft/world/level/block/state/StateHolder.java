// Stand-in for Minecraft's state holder: its owner, its property values and the neighbouring states one value away.
package net.minecraft.world.level.block.state;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Table;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.state.properties.Property;

public abstract class StateHolder<O, S> {
    protected final O f_61112_;
    private final ImmutableMap<Property<?>, Comparable<?>> f_61111_;
    private Table<Property<?>, Comparable<?>, S> f_61114_;

    protected StateHolder(O owner, ImmutableMap<Property<?>, Comparable<?>> values) {
        this.f_61112_ = owner;
        this.f_61111_ = values;
    }

    public void m_61133_(Map<Map<Property<?>, Comparable<?>>, S> states) {
        if (f_61114_ != null) throw new IllegalStateException("Neighbours already populated");
        Table<Property<?>, Comparable<?>, S> table = HashBasedTable.create();
        for (Map.Entry<Property<?>, Comparable<?>> entry : f_61111_.entrySet()) {
            Property<?> property = entry.getKey();
            for (Comparable<?> value : property.m_6908_()) {
                if (value.equals(entry.getValue())) continue;
                Map<Property<?>, Comparable<?>> changed = new HashMap<>(f_61111_);
                changed.put(property, value);
                S neighbour = states.get(changed);
                if (neighbour != null) table.put(property, value, neighbour);
            }
        }
        f_61114_ = table;
    }

    public <T extends Comparable<T>> T m_61143_(Property<T> property) {
        Comparable<?> value = f_61111_.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + f_61112_);
        return property.m_61709_().cast(value);
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>, V extends T> S m_61124_(Property<T> property, V value) {
        Comparable<?> current = f_61111_.get(property);
        if (current == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + f_61112_);
        if (current.equals(value)) return (S) this;
        S neighbour = f_61114_ == null ? null : f_61114_.get(property, value);
        if (neighbour == null) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + f_61112_);
        return neighbour;
    }

    public ImmutableMap<Property<?>, Comparable<?>> m_61148_() {
        return f_61111_;
    }

    @Override
    public String toString() {
        // Values print as a Java map, in braces and with each value's own toString; Minecraft
        // writes them in square brackets as name=value pairs using serialized value names.
        return f_61112_ + (f_61111_.isEmpty() ? "" : f_61111_.toString());
    }
}
