// Stand-in for the loader's config spec: typed values with defaults, comments, ranges and enums, kept in a plain TOML file.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModConfigSpec implements IConfigSpec {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModConfigSpec");

    private final List<ConfigValue<?>> values;
    private final Map<String, List<String>> tableComments;
    private Path file;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<String, List<String>> tableComments) {
        this.values = List.copyOf(values);
        this.tableComments = Map.copyOf(tableComments);
    }

    @Override
    public synchronized boolean isLoaded() {
        return loaded;
    }

    @Override
    public synchronized void loadFrom(Path file) {
        Map<String, Object> data = new LinkedHashMap<>();
        boolean rewrite = false;
        // This stub reads the file itself with its own small TOML reader. The loader's spec is
        // instead given a config that NightConfig has already parsed.
        if (Files.exists(file)) {
            try {
                data = Toml.parse(Files.readString(file, StandardCharsets.UTF_8), file.toString());
            } catch (IOException e) {
                throw new UncheckedIOException("Cannot read config " + file, e);
            }
        } else {
            rewrite = true;
        }
        for (ConfigValue<?> value : values) {
            String key = value.getKey();
            Object raw = data.get(key);
            Object converted = raw == null ? null : value.convert(raw);
            if (converted == null || !value.test(converted)) {
                if (raw != null) {
                    LOGGER.warn("Config {}: invalid value {} for {}, using default {}", file, Toml.format(raw), key, Toml.format(value.getDefault()));
                }
                // A value of the wrong type or outside its range falls back to the default in this
                // stub, even for an IntValue. The loader's spec instead clamps an out-of-range
                // number to the nearer end of its range.
                value.value = value.getDefault();
                rewrite = true;
            } else {
                value.value = converted;
            }
        }
        this.file = file;
        this.loaded = true;
        if (rewrite) {
            write();
        }
    }

    @Override
    public synchronized void unload() {
        loaded = false;
        file = null;
        for (ConfigValue<?> value : values) {
            value.value = null;
        }
    }

    /** Writes the current values to the file they were loaded from. */
    public synchronized void save() {
        if (!loaded) {
            throw new IllegalStateException("config not loaded");
        }
        write();
    }

    private void write() {
        try {
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            Files.writeString(file, toToml(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot write config " + file, e);
        }
    }

    /** The TOML text of the current values (defaults when not loaded). */
    public synchronized String toToml() {
        Map<String, List<ConfigValue<?>>> byTable = new LinkedHashMap<>();
        for (ConfigValue<?> value : values) {
            byTable.computeIfAbsent(value.getTable(), t -> new ArrayList<>()).add(value);
        }
        StringBuilder out = new StringBuilder();
        List<ConfigValue<?>> top = byTable.remove("");
        if (top != null) {
            for (ConfigValue<?> value : top) {
                writeEntry(out, value);
            }
        }
        for (Map.Entry<String, List<ConfigValue<?>>> table : byTable.entrySet()) {
            if (out.length() > 0) {
                out.append('\n');
            }
            for (String line : tableComments.getOrDefault(table.getKey(), List.of())) {
                out.append("# ").append(line).append('\n');
            }
            out.append('[').append(table.getKey()).append("]\n");
            for (ConfigValue<?> value : table.getValue()) {
                writeEntry(out, value);
            }
        }
        return out.toString();
    }

    private void writeEntry(StringBuilder out, ConfigValue<?> value) {
        for (String line : value.getComment()) {
            out.append("# ").append(line).append('\n');
        }
        String extra = value.describeAllowed();
        if (extra != null) {
            out.append("# ").append(extra).append('\n');
        }
        Object current = loaded && value.value != null ? value.value : value.getDefault();
        out.append(Toml.formatKey(value.getName())).append(" = ").append(Toml.format(current)).append('\n');
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<String, List<String>> tableComments = new LinkedHashMap<>();
        private final List<String> path = new ArrayList<>();
        private List<String> pendingComment = List.of();
        private String pendingTranslation;

        public Builder() {
        }

        public Builder comment(String... lines) {
            List<String> all = new ArrayList<>();
            for (String line : lines) {
                all.addAll(Arrays.asList(line.split("\n", -1)));
            }
            pendingComment = all;
            return this;
        }

        public Builder translation(String key) {
            // In this stub the key is only stored on the next value, and nothing here reads it.
            // The loader uses it as the entry's label in its config screen.
            pendingTranslation = key;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            if (!pendingComment.isEmpty()) {
                tableComments.put(String.join(".", path), pendingComment);
            }
            pendingComment = List.of();
            pendingTranslation = null;
            return this;
        }

        public Builder pop() {
            if (path.isEmpty()) {
                throw new IllegalStateException("pop() without push()");
            }
            path.remove(path.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            Objects.requireNonNull(defaultValue, "defaultValue");
            return add(new ConfigValue<>(fullPath(name), defaultValue, validator));
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(fullPath(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(name), defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(fullPath(name), defaultValue));
        }

        public ModConfigSpec build() {
            if (!path.isEmpty()) {
                throw new IllegalStateException("Unbalanced push/pop: " + path);
            }
            ModConfigSpec spec = new ModConfigSpec(values, tableComments);
            for (ConfigValue<?> value : values) {
                value.spec = spec;
            }
            return spec;
        }

        private List<String> fullPath(String name) {
            List<String> full = new ArrayList<>(path);
            full.add(name);
            return full;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            String key = value.getKey();
            for (ConfigValue<?> other : values) {
                if (other.getKey().equals(key)) {
                    throw new IllegalArgumentException("Config value " + key + " is defined twice");
                }
            }
            if (!value.test(value.getDefault())) {
                throw new IllegalArgumentException("Default value of " + key + " is not valid: " + value.getDefault());
            }
            value.comment = pendingComment;
            value.translation = pendingTranslation;
            pendingComment = List.of();
            pendingTranslation = null;
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<Object> validator;
        List<String> comment = List.of();
        String translation;
        private ModConfigSpec spec;
        private Object value;

        ConfigValue(List<String> path, T defaultValue, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get() {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("config not loaded: cannot get " + getKey());
            }
            return (T) value;
        }

        public void set(T newValue) {
            if (spec == null || !spec.isLoaded()) {
                throw new IllegalStateException("config not loaded: cannot set " + getKey());
            }
            value = Objects.requireNonNull(newValue, "value");
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getComment() {
            return comment;
        }

        String getKey() {
            return String.join(".", path);
        }

        String getName() {
            return path.get(path.size() - 1);
        }

        String getTable() {
            return String.join(".", path.subList(0, path.size() - 1));
        }

        boolean test(Object candidate) {
            return candidate != null && validator.test(candidate);
        }

        /** Turns a value read from TOML into this entry's type, or null when it cannot. */
        Object convert(Object raw) {
            Object def = defaultValue;
            if (def instanceof String) {
                return raw instanceof String ? raw : null;
            }
            if (def instanceof Integer) {
                return raw instanceof Long l && l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? Integer.valueOf(l.intValue()) : null;
            }
            if (def instanceof Long) {
                return raw instanceof Long ? raw : null;
            }
            if (def instanceof Double) {
                return raw instanceof Double ? raw : raw instanceof Long l ? Double.valueOf(l) : null;
            }
            if (def instanceof Boolean) {
                return raw instanceof Boolean ? raw : null;
            }
            if (def instanceof Enum<?> e) {
                return raw instanceof String s ? parseEnum(e.getDeclaringClass(), s) : null;
            }
            return raw;
        }

        /** An extra comment line describing the allowed values, or null. */
        String describeAllowed() {
            return null;
        }

        @Override
        public String toString() {
            return getKey() + "=" + (value == null ? "<unloaded>" : value);
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue) {
            super(path, defaultValue, v -> v instanceof Boolean);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, int min, int max) {
            super(path, defaultValue, v -> v instanceof Integer i && i >= min && i <= max);
            if (min > max) {
                throw new IllegalArgumentException("Range min " + min + " > max " + max);
            }
            this.min = min;
            this.max = max;
        }

        @Override
        String describeAllowed() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> type;

        EnumValue(List<String> path, T defaultValue) {
            super(path, defaultValue, v -> defaultValue.getDeclaringClass().isInstance(v));
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        String describeAllowed() {
            StringBuilder names = new StringBuilder("Allowed Values: ");
            T[] constants = type.getEnumConstants();
            for (int i = 0; i < constants.length; i++) {
                names.append(i == 0 ? "" : ", ").append(constants[i].name());
            }
            return names.toString();
        }
    }

    private static Object parseEnum(Class<?> type, String name) {
        for (Object constant : type.getEnumConstants()) {
            if (((Enum<?>) constant).name().equals(name)) {
                return constant;
            }
        }
        for (Object constant : type.getEnumConstants()) {
            if (((Enum<?>) constant).name().equalsIgnoreCase(name)) {
                return constant;
            }
        }
        return null;
    }

    /** A plain TOML subset: flat keys, one level of [table], strings, integers, floats, booleans, one-line arrays. */
    static final class Toml {
        private Toml() {
        }

        /** Returns "key" or "table.key" to value (String, Long, Double, Boolean or List). Bad lines are skipped with a warning. */
        static Map<String, Object> parse(String text, String source) {
            Map<String, Object> out = new LinkedHashMap<>();
            String table = "";
            String[] lines = text.split("\r?\n", -1);
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].strip();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                try {
                    Cursor c = new Cursor(line);
                    if (c.peek() == '[') {
                        // Arrays of tables are rejected in this stub, while NightConfig's TOML
                        // parser reads them.
                        if (line.startsWith("[[")) {
                            throw c.error("arrays of tables are not supported");
                        }
                        c.pos++;
                        c.skipSpace();
                        String name = c.readKey();
                        c.skipSpace();
                        c.expect(']');
                        c.endOfLine();
                        table = name;
                        continue;
                    }
                    String key = c.readKey();
                    c.skipSpace();
                    c.expect('=');
                    c.skipSpace();
                    Object value = c.readValue();
                    c.endOfLine();
                    String full = table.isEmpty() ? key : table + "." + key;
                    if (out.put(full, value) != null) {
                        LOGGER.warn("Config {}: line {}: duplicate key {}, the last one wins", source, i + 1, full);
                    }
                } catch (IllegalArgumentException e) {
                    // A line that fails to parse is skipped with a warning in this stub, and the
                    // rest of the file still loads. NightConfig's TOML parser fails on the whole
                    // file instead.
                    LOGGER.warn("Config {}: line {}: {}", source, i + 1, e.getMessage());
                }
            }
            return out;
        }

        static String formatKey(String key) {
            return key.matches("[A-Za-z0-9_-]+") ? key : quote(key);
        }

        static String format(Object value) {
            if (value instanceof String s) {
                return quote(s);
            }
            if (value instanceof Enum<?> e) {
                return quote(e.name());
            }
            if (value instanceof List<?> list) {
                StringBuilder b = new StringBuilder("[");
                for (int i = 0; i < list.size(); i++) {
                    b.append(i == 0 ? "" : ", ").append(format(list.get(i)));
                }
                return b.append(']').toString();
            }
            if (value instanceof Double d) {
                String s = d.toString();
                return s.contains("E") ? String.format(Locale.ROOT, "%f", d) : s;
            }
            return String.valueOf(value);
        }

        static String quote(String s) {
            StringBuilder b = new StringBuilder("\"");
            for (int i = 0; i < s.length(); i++) {
                char ch = s.charAt(i);
                switch (ch) {
                    case '"' -> b.append("\\\"");
                    case '\\' -> b.append("\\\\");
                    case '\n' -> b.append("\\n");
                    case '\t' -> b.append("\\t");
                    case '\r' -> b.append("\\r");
                    default -> {
                        if (ch < 0x20 || ch == 0x7f) {
                            b.append(String.format(Locale.ROOT, "\\u%04X", (int) ch));
                        } else {
                            b.append(ch);
                        }
                    }
                }
            }
            return b.append('"').toString();
        }

        private static final class Cursor {
            private final String s;
            private int pos;

            Cursor(String s) {
                this.s = s;
            }

            char peek() {
                return pos < s.length() ? s.charAt(pos) : '\0';
            }

            IllegalArgumentException error(String message) {
                return new IllegalArgumentException(message + " at column " + (pos + 1));
            }

            void skipSpace() {
                while (pos < s.length() && (s.charAt(pos) == ' ' || s.charAt(pos) == '\t')) {
                    pos++;
                }
            }

            void expect(char ch) {
                if (peek() != ch) {
                    throw error("expected '" + ch + "'");
                }
                pos++;
            }

            void endOfLine() {
                skipSpace();
                if (pos < s.length() && s.charAt(pos) != '#') {
                    throw error("unexpected text '" + s.substring(pos) + "'");
                }
            }

            /** A bare or quoted key, possibly dotted. */
            String readKey() {
                StringBuilder key = new StringBuilder();
                while (true) {
                    char ch = peek();
                    if (ch == '"') {
                        key.append(readBasicString());
                    } else if (ch == '\'') {
                        key.append(readLiteralString());
                    } else {
                        int start = pos;
                        while (pos < s.length() && (Character.isLetterOrDigit(s.charAt(pos)) || s.charAt(pos) == '_' || s.charAt(pos) == '-')) {
                            pos++;
                        }
                        if (start == pos) {
                            throw error("expected a key");
                        }
                        key.append(s, start, pos);
                    }
                    skipSpace();
                    if (peek() != '.') {
                        return key.toString();
                    }
                    pos++;
                    skipSpace();
                    key.append('.');
                }
            }

            Object readValue() {
                char ch = peek();
                if (ch == '"') {
                    // Multi-line strings are rejected in this stub, though NightConfig's full TOML
                    // parser accepts them.
                    if (s.startsWith("\"\"\"", pos)) {
                        throw error("multi-line strings are not supported");
                    }
                    return readBasicString();
                }
                if (ch == '\'') {
                    return readLiteralString();
                }
                if (ch == '[') {
                    pos++;
                    List<Object> list = new ArrayList<>();
                    skipSpace();
                    while (peek() != ']') {
                        list.add(readValue());
                        skipSpace();
                        if (peek() == ',') {
                            pos++;
                            skipSpace();
                        } else if (peek() != ']') {
                            throw error("expected ',' or ']'");
                        }
                    }
                    pos++;
                    return list;
                }
                int start = pos;
                while (pos < s.length() && " \t#,]".indexOf(s.charAt(pos)) < 0) {
                    pos++;
                }
                String word = s.substring(start, pos);
                if (word.equals("true")) {
                    return Boolean.TRUE;
                }
                if (word.equals("false")) {
                    return Boolean.FALSE;
                }
                String number = word.replace("_", "");
                try {
                    if (number.matches("[+-]?\\d+")) {
                        return Long.parseLong(number.startsWith("+") ? number.substring(1) : number);
                    }
                    if (number.matches("[+-]?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) {
                        return Double.parseDouble(number);
                    }
                } catch (NumberFormatException e) {
                    // falls through to the error below
                }
                pos = start;
                throw error("bad value '" + word + "'");
            }

            String readBasicString() {
                expect('"');
                StringBuilder b = new StringBuilder();
                while (true) {
                    if (pos >= s.length()) {
                        throw error("unterminated string");
                    }
                    char ch = s.charAt(pos++);
                    if (ch == '"') {
                        return b.toString();
                    }
                    if (ch != '\\') {
                        b.append(ch);
                        continue;
                    }
                    if (pos >= s.length()) {
                        throw error("unterminated escape");
                    }
                    char esc = s.charAt(pos++);
                    switch (esc) {
                        case '"' -> b.append('"');
                        case '\\' -> b.append('\\');
                        case 'n' -> b.append('\n');
                        case 't' -> b.append('\t');
                        case 'r' -> b.append('\r');
                        case 'b' -> b.append('\b');
                        case 'f' -> b.append('\f');
                        case 'u', 'U' -> {
                            int len = esc == 'u' ? 4 : 8;
                            if (pos + len > s.length()) {
                                throw error("bad unicode escape");
                            }
                            try {
                                b.appendCodePoint(Integer.parseInt(s.substring(pos, pos + len), 16));
                            } catch (IllegalArgumentException e) {
                                throw error("bad unicode escape");
                            }
                            pos += len;
                        }
                        default -> throw error("bad escape '\\" + esc + "'");
                    }
                }
            }

            String readLiteralString() {
                expect('\'');
                int end = s.indexOf('\'', pos);
                if (end < 0) {
                    throw error("unterminated string");
                }
                String text = s.substring(pos, end);
                pos = end + 1;
                return text;
            }
        }
    }
}
