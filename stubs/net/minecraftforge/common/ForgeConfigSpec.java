// Stand-in for Forge's ForgeConfigSpec (not the real class): named, range-checked values with defaults, loaded from a map.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraftforge.fml.config.IConfigSpec;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ForgeConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    // Values by their dotted path, e.g. "movement.command_range".
    public Map<String, ConfigValue<?>> getValues() {
        return values;
    }

    // Loads the given values by dotted path; a missing or invalid value is corrected to its default.
    public void acceptConfig(Map<String, ?> config) {
        for (Map.Entry<String, ConfigValue<?>> entry : values.entrySet()) {
            entry.getValue().load(config.get(entry.getKey()));
        }
        loaded = true;
    }

    public static class Builder {
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();

        /**
         * Ignores its arguments, whereas Forge keeps comments for the written config file.
         */
        public Builder comment(String... comment) {
            return this;
        }

        /**
         * Ignores the key, whereas Forge keeps it for the config screen.
         */
        public Builder translation(String key) {
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) {
                // Forge throws IllegalArgumentException when popping past the root, not
                // IllegalStateException.
                throw new IllegalStateException("Attempted to pop a config builder at its root");
            }
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(key(name), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(key(name), defaultValue, min, max));
        }

        public ForgeConfigSpec build() {
            return new ForgeConfigSpec(new LinkedHashMap<>(values));
        }

        private String key(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return String.join(".", full);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.putIfAbsent(value.getPath(), value) != null) {
                throw new IllegalArgumentException("Config value " + value.getPath() + " is defined twice");
            }
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final String path;
        private final T defaultValue;
        private final Predicate<Object> valid;
        private T value;

        ConfigValue(String path, T defaultValue, Predicate<Object> valid) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        public String getPath() {
            return path;
        }

        public T get() {
            return value != null ? value : defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T newValue) {
            value = newValue;
        }

        void load(Object raw) {
            // An out-of-range number falls back to the default here, where Forge clamps it to the
            // nearer bound; for example, 150 against a range of 0 to 100 becomes the default, not
            // 100.
            value = valid.test(raw) ? convert(raw) : defaultValue;
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String path, boolean defaultValue) {
            super(path, defaultValue, raw -> raw instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String path, int defaultValue, int min, int max) {
            super(path, defaultValue, raw -> raw instanceof Number number && number.doubleValue() == number.intValue()
                    && number.intValue() >= min && number.intValue() <= max);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String path, double defaultValue, double min, double max) {
            super(path, defaultValue, raw -> raw instanceof Number number
                    && number.doubleValue() >= min && number.doubleValue() <= max);
        }

        @Override
        Double convert(Object raw) {
            return ((Number) raw).doubleValue();
        }
    }
}
