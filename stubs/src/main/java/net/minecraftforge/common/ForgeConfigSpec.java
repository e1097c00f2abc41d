// Stand-in for Forge's config specification: a builder of named values that keep their default and what is set.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ConfigTracker;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private boolean loaded;

    private ForgeConfigSpec() {
    }

    @Override
    public void acceptConfig() {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Values live in memory in this stand-in; what a saved file brings about comes all the same: its configs are reloaded. */
    @Override
    public void save() {
        ConfigTracker.INSTANCE.saved(this);
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();

        /** Comments go to the file in Forge; the stand-in writes no file. */
        public Builder comment(String... lines) {
            return this;
        }

        public Builder push(String path) {
            currentPath.addAll(Arrays.asList(path.split("\\.")));
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop past the root");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return new ConfigValue<>(fullPath(path), defaultValue);
        }

        /**
         * The validator is ignored here; Forge uses it to correct an invalid value when the config
         * loads.
         */
        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            return new ConfigValue<>(fullPath(path), defaultValue);
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return new BooleanValue(fullPath(path), defaultValue);
        }

        /**
         * min and max are ignored here; Forge corrects an out-of-range value when the config
         * loads.
         */
        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return new IntValue(fullPath(path), defaultValue);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return new DoubleValue(fullPath(path), defaultValue);
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return new EnumValue<>(fullPath(path), defaultValue);
        }

        /**
         * The element validator is ignored here; Forge checks each list element with it.
         */
        public <T> ConfigValue<List<? extends T>> defineList(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            return new ConfigValue<>(fullPath(path), defaultValue);
        }

        /**
         * Unlike Forge's, the spec built here holds none of the values defined on this builder.
         */
        public ForgeConfigSpec build() {
            return new ForgeConfigSpec();
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return Collections.unmodifiableList(full);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private T value;

        ConfigValue(List<String> path, T defaultValue) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T newValue) {
            value = newValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue) {
            super(path, defaultValue);
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue);
        }
    }
}
