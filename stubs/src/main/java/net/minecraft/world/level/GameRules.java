// Stand-in for Minecraft's game rules: registered keys with their types, and each server's values by key.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;

public class GameRules {
    private static final Map<Key<?>, Type<?>> GAME_RULE_TYPES = new LinkedHashMap<>();

    public static final Key<BooleanValue> f_46132_ = m_46189_("mobGriefing", Category.MOBS, BooleanValue.m_46250_(true));
    public static final Key<BooleanValue> f_46133_ = m_46189_("keepInventory", Category.PLAYER, BooleanValue.m_46250_(false));
    public static final Key<BooleanValue> f_46134_ = m_46189_("doMobSpawning", Category.SPAWNING, BooleanValue.m_46250_(true));
    public static final Key<IntegerValue> f_46143_ = m_46189_("randomTickSpeed", Category.UPDATES, IntegerValue.m_46312_(3));

    private final Map<Key<?>, Value<?>> rules = new HashMap<>();

    public GameRules() {
        for (Map.Entry<Key<?>, Type<?>> entry : GAME_RULE_TYPES.entrySet()) {
            rules.put(entry.getKey(), entry.getValue().createRule());
        }
    }

    public static <T extends Value<T>> Key<T> m_46189_(String name, Category category, Type<T> type) {
        Key<T> key = new Key<>(name, category);
        if (GAME_RULE_TYPES.put(key, type) != null) throw new IllegalStateException("Duplicate game rule registration for " + name);
        return key;
    }

    @SuppressWarnings("unchecked")
    public <T extends Value<T>> T m_46170_(Key<T> key) {
        // A key registered after these rules were made gets its default value on first read, where
        // Minecraft holds only the rules present at construction and gives null for others.
        Value<?> value = rules.get(key);
        if (value == null) {
            Type<?> type = GAME_RULE_TYPES.get(key);
            if (type == null) throw new IllegalArgumentException("Unknown game rule " + key);
            value = type.createRule();
            rules.put(key, value);
        }
        return (T) value;
    }

    public boolean m_46207_(Key<BooleanValue> key) {
        return m_46170_(key).m_46223_();
    }

    public int m_46215_(Key<IntegerValue> key) {
        return m_46170_(key).m_46288_();
    }

    public enum Category {
        PLAYER, UPDATES, CHAT, DROPS, MISC, MOBS, SPAWNING
    }

    public static final class Key<T extends Value<T>> {
        private final String id;
        private final Category category;

        public Key(String id, Category category) {
            this.id = id;
            this.category = category;
        }

        @Override
        public String toString() {
            return id;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key<?> key && key.id.equals(id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }

    public static class Type<T extends Value<T>> {
        private final Function<Type<T>, T> constructor;
        private final BiConsumer<MinecraftServer, T> callback;

        Type(Function<Type<T>, T> constructor, BiConsumer<MinecraftServer, T> callback) {
            this.constructor = constructor;
            this.callback = callback;
        }

        public T createRule() {
            return constructor.apply(this);
        }
    }

    public abstract static class Value<T extends Value<T>> {
        protected final Type<T> f_46360_;

        protected Value(Type<T> type) {
            this.f_46360_ = type;
        }

        protected abstract T m_5589_();

        protected void m_46368_(MinecraftServer server) {
            // The change listener runs even with a null server, where Minecraft calls it only when
            // a server is given.
            f_46360_.callback.accept(server, m_5589_());
        }
    }

    public static class BooleanValue extends Value<BooleanValue> {
        private boolean value;

        public BooleanValue(Type<BooleanValue> type, boolean value) {
            super(type);
            this.value = value;
        }

        public static Type<BooleanValue> m_46252_(boolean defaultValue, BiConsumer<MinecraftServer, BooleanValue> changeListener) {
            return new Type<>(type -> new BooleanValue(type, defaultValue), changeListener);
        }

        public static Type<BooleanValue> m_46250_(boolean defaultValue) {
            return m_46252_(defaultValue, (server, value) -> { });
        }

        public boolean m_46223_() {
            return value;
        }

        public void m_46246_(boolean value, MinecraftServer server) {
            this.value = value;
            m_46368_(server);
        }

        @Override
        protected BooleanValue m_5589_() {
            return this;
        }

        @Override
        public String toString() {
            return Boolean.toString(value);
        }
    }

    public static class IntegerValue extends Value<IntegerValue> {
        private int value;

        public IntegerValue(Type<IntegerValue> type, int value) {
            super(type);
            this.value = value;
        }

        public static Type<IntegerValue> m_46312_(int defaultValue) {
            return new Type<>(type -> new IntegerValue(type, defaultValue), (server, value) -> { });
        }

        public int m_46288_() {
            return value;
        }

        public void m_151489_(int value, MinecraftServer server) {
            this.value = value;
            m_46368_(server);
        }

        @Override
        protected IntegerValue m_5589_() {
            return this;
        }

        @Override
        public String toString() {
            return Integer.toString(value);
        }
    }
}
