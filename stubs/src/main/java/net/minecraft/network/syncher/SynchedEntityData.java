// Stand-in for Minecraft's SynchedEntityData: an entity's synched values by id, with defaults and change callbacks; the changed ones are packed and assigned to the client's copy
package net.minecraft.network.syncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.entity.Entity;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> ENTITY_ID_POOL = new HashMap<>();
    private static final int MAX_ID_VALUE = 254;

    private final Entity entity;
    private final Map<Integer, DataItem<?>> itemsById = new LinkedHashMap<>();

    public SynchedEntityData(Entity entity) {
        this.entity = entity;
    }

    /** defineId: the next free id for the class, counted on from its superclasses' ids */
    public static <T> EntityDataAccessor<T> m_135353_(Class<? extends Entity> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ENTITY_ID_POOL) {
            int id;
            if (ENTITY_ID_POOL.containsKey(clazz)) {
                id = ENTITY_ID_POOL.get(clazz) + 1;
            } else {
                int parent = -1;
                for (Class<?> type = clazz.getSuperclass(); type != null; type = type.getSuperclass()) {
                    if (ENTITY_ID_POOL.containsKey(type)) {
                        parent = ENTITY_ID_POOL.get(type);
                        break;
                    }
                }
                id = parent + 1;
            }
            if (id > MAX_ID_VALUE) {
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
            }
            ENTITY_ID_POOL.put(clazz, id);
            return serializer.m_135021_(id);
        }
    }

    /** define */
    public <T> void m_135372_(EntityDataAccessor<T> accessor, T value) {
        int id = accessor.m_135015_();
        if (itemsById.containsKey(id)) {
            throw new IllegalArgumentException("Duplicate id value for " + id + "!");
        }
        itemsById.put(id, new DataItem<>(accessor, value));
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<T> item = (DataItem<T>) itemsById.get(accessor.m_135015_());
        if (item == null) {
            throw new IllegalArgumentException("Could not find data item for " + entity.getClass() + ": " + accessor);
        }
        return item;
    }

    /** get */
    public <T> T m_135370_(EntityDataAccessor<T> accessor) {
        return getItem(accessor).value;
    }

    /** set: a changed value is kept and the entity is told */
    public <T> void m_135381_(EntityDataAccessor<T> accessor, T value) {
        DataItem<T> item = getItem(accessor);
        if (!Objects.equals(value, item.value)) {
            item.value = value;
            item.dirty = true;
            entity.m_7350_(accessor);
        }
    }

    /** isDirty: whether a value was set since the last pack */
    public boolean m_135352_() {
        return itemsById.values().stream().anyMatch(item -> item.dirty);
    }

    /** packDirty: the values set since the last pack, or null */
    public List<DataValue<?>> m_135378_() {
        List<DataValue<?>> result = null;
        for (DataItem<?> item : itemsById.values()) {
            if (item.dirty) {
                item.dirty = false;
                if (result == null) result = new ArrayList<>();
                result.add(item.value());
            }
        }
        return result;
    }

    /** assignValues: the values the server sent, each by its id */
    @SuppressWarnings("unchecked")
    public void m_135356_(List<DataValue<?>> values) {
        if (values == null) return;
        for (DataValue<?> value : values) {
            DataItem<Object> item = (DataItem<Object>) itemsById.get(value.id());
            if (item != null && !Objects.equals(value.value(), item.value)) {
                item.value = value.value();
                entity.m_7350_(item.accessor);
            }
        }
    }

    /** getNonDefaultValues: the values that differ from their defaults, or null */
    public List<DataValue<?>> m_252804_() {
        List<DataValue<?>> result = null;
        for (DataItem<?> item : itemsById.values()) {
            if (!item.isSetToDefault()) {
                if (result == null) {
                    result = new ArrayList<>();
                }
                result.add(item.value());
            }
        }
        return result;
    }

    private static final class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private final T initialValue;
        private T value;
        private boolean dirty;

        private DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        private boolean isSetToDefault() {
            return Objects.equals(initialValue, value);
        }

        private DataValue<T> value() {
            return DataValue.m_252847_(accessor, value);
        }
    }

    /** Stand-in for SynchedEntityData.DataValue: one id, serializer and value as sent */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        /** create */
        public static <T> DataValue<T> m_252847_(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.m_135015_(), accessor.m_135016_(), accessor.m_135016_().m_7020_(value));
        }
    }
}
