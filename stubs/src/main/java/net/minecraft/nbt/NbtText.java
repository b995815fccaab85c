// Stand-in for the game's text form of NBT: a readable, hand-writable form that round-trips every tag type.
package net.minecraft.nbt;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.regex.Pattern;

/**
 * Syntax: compounds {@code {key: value, ...}} (keys bare when made of {@code [A-Za-z0-9_.+-]}, else
 * quoted), lists {@code [v, ...]}, arrays {@code [B; 1b, 2b]}, {@code [I; 1, 2]}, {@code [L; 1L, 2L]},
 * strings in double (or single) quotes with backslash escapes, numbers {@code 1b 2s 3 4L 1.5f 1.5d}
 * (a number with a point or exponent and no suffix is a double), {@code true}/{@code false} (bytes).
 * Bare words that are not numbers read as strings. Whitespace, {@code //} line comments and one trailing
 * comma in a compound or list are allowed.
 */
public final class NbtText {
    private static final String INDENT = "    ";
    private static final int ARRAY_LINE = 16;
    private static final int MAX_DEPTH = 512;
    private static final Pattern BARE = Pattern.compile("[A-Za-z0-9_.+\\-]+");
    private static final Pattern INTEGER = Pattern.compile("[-+]?[0-9]+");
    private static final Pattern DECIMAL = Pattern.compile("[-+]?(?:[0-9]+\\.?[0-9]*|\\.[0-9]+)(?:[eE][-+]?[0-9]+)?");

    private NbtText() {
    }

    // ======================= writing =======================

    /** Pretty form: one compound entry or list element per line, four-space indent. */
    public static String write(Tag tag) {
        StringBuilder out = new StringBuilder();
        write(out, tag, 0, true);
        return out.toString();
    }

    /** The same syntax on one line. */
    public static String writeCompact(Tag tag) {
        StringBuilder out = new StringBuilder();
        write(out, tag, 0, false);
        return out.toString();
    }

    public static void writeFile(Path path, CompoundTag tag) throws IOException {
        Path parent = path.toAbsolutePath().getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        Path temp = path.resolveSibling(path.getFileName() + ".tmp");
        Files.writeString(temp, write(tag) + "\n", StandardCharsets.UTF_8);
        try {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static CompoundTag readFile(Path path) throws IOException {
        String text = Files.readString(path, StandardCharsets.UTF_8);
        try {
            Tag tag = parse(text);
            if (tag instanceof CompoundTag compound) {
                return compound;
            }
            throw new IllegalArgumentException("top-level value is not a compound");
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(path + ": " + e.getMessage(), e);
        }
    }

    private static void newline(StringBuilder out, int depth) {
        out.append('\n');
        for (int i = 0; i < depth; i++) {
            out.append(INDENT);
        }
    }

    private static void write(StringBuilder out, Tag tag, int depth, boolean pretty) {
        if (tag instanceof CompoundTag compound) {
            if (compound.isEmpty()) {
                out.append("{}");
                return;
            }
            out.append('{');
            boolean first = true;
            for (String key : compound.keySet()) {
                if (!first) {
                    out.append(',');
                    if (!pretty) {
                        out.append(' ');
                    }
                }
                first = false;
                if (pretty) {
                    newline(out, depth + 1);
                }
                if (BARE.matcher(key).matches()) {
                    out.append(key);
                } else {
                    quote(out, key);
                }
                out.append(": ");
                write(out, compound.get(key), depth + 1, pretty);
            }
            if (pretty) {
                newline(out, depth);
            }
            out.append('}');
        } else if (tag instanceof ListTag list) {
            if (list.isEmpty()) {
                out.append("[]");
                return;
            }
            out.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) {
                    out.append(',');
                    if (!pretty) {
                        out.append(' ');
                    }
                }
                if (pretty) {
                    newline(out, depth + 1);
                }
                write(out, list.get(i), depth + 1, pretty);
            }
            if (pretty) {
                newline(out, depth);
            }
            out.append(']');
        } else if (tag instanceof ByteArrayTag a) {
            byte[] v = a.getAsByteArray();
            String[] items = new String[v.length];
            for (int i = 0; i < v.length; i++) {
                items[i] = v[i] + "b";
            }
            array(out, 'B', items, depth, pretty);
        } else if (tag instanceof IntArrayTag a) {
            int[] v = a.getAsIntArray();
            String[] items = new String[v.length];
            for (int i = 0; i < v.length; i++) {
                items[i] = Integer.toString(v[i]);
            }
            array(out, 'I', items, depth, pretty);
        } else if (tag instanceof LongArrayTag a) {
            long[] v = a.getAsLongArray();
            String[] items = new String[v.length];
            for (int i = 0; i < v.length; i++) {
                items[i] = v[i] + "L";
            }
            array(out, 'L', items, depth, pretty);
        } else if (tag instanceof StringTag s) {
            quote(out, s.value());
        } else if (tag instanceof ByteTag t) {
            out.append(t.value()).append('b');
        } else if (tag instanceof ShortTag t) {
            out.append(t.value()).append('s');
        } else if (tag instanceof IntTag t) {
            out.append(t.value());
        } else if (tag instanceof LongTag t) {
            out.append(t.value()).append('L');
        } else if (tag instanceof FloatTag t) {
            out.append(Float.toString(t.value())).append('f');
        } else if (tag instanceof DoubleTag t) {
            out.append(Double.toString(t.value())).append('d');
        } else {
            throw new IllegalArgumentException("cannot write tag " + (tag == null ? "null" : tag.getClass().getSimpleName()));
        }
    }

    private static void array(StringBuilder out, char type, String[] items, int depth, boolean pretty) {
        out.append('[').append(type).append(';');
        if (items.length == 0) {
            out.append(']');
            return;
        }
        boolean wrap = pretty && items.length > ARRAY_LINE;
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                out.append(',');
            }
            if (wrap && i % ARRAY_LINE == 0) {
                newline(out, depth + 1);
            } else {
                out.append(' ');
            }
            out.append(items[i]);
        }
        if (wrap) {
            newline(out, depth);
        }
        out.append(']');
    }

    private static void quote(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                default -> {
                    if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                        out.append(c).append(s.charAt(++i));
                    } else if (c < 0x20 || c == 0x7f || Character.isSurrogate(c)) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
                }
            }
        }
        out.append('"');
    }

    // ======================= reading =======================

    /** Parses one tag; throws IllegalArgumentException with line/column on bad input. */
    public static Tag parse(String text) {
        Parser p = new Parser(text);
        p.skip();
        Tag tag = p.value(0);
        p.skip();
        if (p.pos < text.length()) {
            throw p.error("unexpected text after the value");
        }
        return tag;
    }

    /** Parses text whose top-level value must be a compound. */
    public static CompoundTag parseCompound(String text) {
        Tag tag = parse(text);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IllegalArgumentException("top-level value is not a compound");
    }

    private static final class Parser {
        private final String s;
        private int pos;

        Parser(String s) {
            this.s = s;
        }

        IllegalArgumentException error(String message) {
            int line = 1;
            int col = 1;
            for (int i = 0; i < pos && i < s.length(); i++) {
                if (s.charAt(i) == '\n') {
                    line++;
                    col = 1;
                } else {
                    col++;
                }
            }
            return new IllegalArgumentException("NBT text: " + message + " at line " + line + ", column " + col
                    + " (position " + pos + ")");
        }

        boolean more() {
            return pos < s.length();
        }

        char peek() {
            return s.charAt(pos);
        }

        void skip() {
            while (more()) {
                char c = peek();
                if (Character.isWhitespace(c)) {
                    pos++;
                } else if (c == '/' && pos + 1 < s.length() && s.charAt(pos + 1) == '/') {
                    while (more() && peek() != '\n') {
                        pos++;
                    }
                } else {
                    return;
                }
            }
        }

        void expect(char c) {
            skip();
            if (!more() || peek() != c) {
                throw error("expected '" + c + "'" + (more() ? " but found '" + peek() + "'" : " but reached the end"));
            }
            pos++;
        }

        Tag value(int depth) {
            if (depth > MAX_DEPTH) {
                throw error("nesting too deep");
            }
            skip();
            if (!more()) {
                throw error("expected a value but reached the end");
            }
            char c = peek();
            if (c == '{') {
                return compound(depth);
            }
            if (c == '[') {
                if (pos + 2 < s.length() && "BIL".indexOf(s.charAt(pos + 1)) >= 0) {
                    int save = pos;
                    pos += 2;
                    skip();
                    if (more() && peek() == ';') {
                        pos++;
                        return array(s.charAt(save + 1));
                    }
                    pos = save;
                }
                return list(depth);
            }
            if (c == '"' || c == '\'') {
                return StringTag.valueOf(quoted());
            }
            int start = pos;
            String token = bare();
            if (token.isEmpty()) {
                throw error("unexpected character '" + c + "'");
            }
            return scalar(token, start);
        }

        CompoundTag compound(int depth) {
            pos++; // {
            CompoundTag tag = new CompoundTag();
            skip();
            if (more() && peek() == '}') {
                pos++;
                return tag;
            }
            while (true) {
                skip();
                if (!more()) {
                    throw error("unterminated compound");
                }
                int keyStart = pos;
                String key;
                if (peek() == '"' || peek() == '\'') {
                    key = quoted();
                } else {
                    key = bare();
                    if (key.isEmpty()) {
                        throw error("expected a key");
                    }
                }
                if (tag.contains(key)) {
                    pos = keyStart;
                    throw error("duplicate key '" + key + "'");
                }
                expect(':');
                tag.put(key, value(depth + 1));
                skip();
                if (!more()) {
                    throw error("unterminated compound");
                }
                if (peek() == ',') {
                    pos++;
                    skip();
                    if (more() && peek() == '}') {
                        pos++;
                        return tag;
                    }
                } else if (peek() == '}') {
                    pos++;
                    return tag;
                } else {
                    throw error("expected ',' or '}' but found '" + peek() + "'");
                }
            }
        }

        ListTag list(int depth) {
            pos++; // [
            ListTag list = new ListTag();
            skip();
            if (more() && peek() == ']') {
                pos++;
                return list;
            }
            while (true) {
                list.add(value(depth + 1));
                skip();
                if (!more()) {
                    throw error("unterminated list");
                }
                if (peek() == ',') {
                    pos++;
                    skip();
                    if (more() && peek() == ']') {
                        pos++;
                        return list;
                    }
                } else if (peek() == ']') {
                    pos++;
                    return list;
                } else {
                    throw error("expected ',' or ']' but found '" + peek() + "'");
                }
            }
        }

        Tag array(char type) {
            java.util.List<Long> values = new java.util.ArrayList<>();
            skip();
            if (more() && peek() == ']') {
                pos++;
            } else {
                while (true) {
                    skip();
                    int start = pos;
                    String token = bare();
                    if (token.isEmpty()) {
                        throw error("expected a number in the array");
                    }
                    values.add(arrayElement(type, token, start));
                    skip();
                    if (!more()) {
                        throw error("unterminated array");
                    }
                    if (peek() == ',') {
                        pos++;
                        skip();
                        if (more() && peek() == ']') {
                            pos++;
                            break;
                        }
                    } else if (peek() == ']') {
                        pos++;
                        break;
                    } else {
                        throw error("expected ',' or ']' but found '" + peek() + "'");
                    }
                }
            }
            int n = values.size();
            switch (type) {
                case 'B' -> {
                    byte[] out = new byte[n];
                    for (int i = 0; i < n; i++) {
                        out[i] = values.get(i).byteValue();
                    }
                    return new ByteArrayTag(out);
                }
                case 'I' -> {
                    int[] out = new int[n];
                    for (int i = 0; i < n; i++) {
                        out[i] = values.get(i).intValue();
                    }
                    return new IntArrayTag(out);
                }
                default -> {
                    long[] out = new long[n];
                    for (int i = 0; i < n; i++) {
                        out[i] = values.get(i);
                    }
                    return new LongArrayTag(out);
                }
            }
        }

        long arrayElement(char type, String token, int start) {
            String digits = token;
            char last = Character.toLowerCase(token.charAt(token.length() - 1));
            if (type == 'B' && (token.equals("true") || token.equals("false"))) {
                return token.equals("true") ? 1 : 0;
            }
            if ((type == 'B' && last == 'b') || (type == 'L' && last == 'l')) {
                digits = token.substring(0, token.length() - 1);
            }
            if (!INTEGER.matcher(digits).matches()) {
                pos = start;
                throw error("'" + token + "' is not a valid element of a [" + type + ";] array");
            }
            try {
                return switch (type) {
                    case 'B' -> Byte.parseByte(digits);
                    case 'I' -> Integer.parseInt(digits);
                    default -> Long.parseLong(digits);
                };
            } catch (NumberFormatException e) {
                pos = start;
                throw error("'" + token + "' is out of range for a [" + type + ";] array");
            }
        }

        String bare() {
            int start = pos;
            while (more()) {
                char c = peek();
                if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                        || c == '_' || c == '-' || c == '.' || c == '+') {
                    pos++;
                } else {
                    break;
                }
            }
            return s.substring(start, pos);
        }

        String quoted() {
            char q = s.charAt(pos++);
            StringBuilder out = new StringBuilder();
            while (true) {
                if (!more()) {
                    throw error("unterminated string");
                }
                char c = s.charAt(pos++);
                if (c == q) {
                    return out.toString();
                }
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (!more()) {
                    throw error("unterminated string");
                }
                char e = s.charAt(pos++);
                switch (e) {
                    case '"', '\'', '\\', '/' -> out.append(e);
                    case 'n' -> out.append('\n');
                    case 'r' -> out.append('\r');
                    case 't' -> out.append('\t');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> {
                        if (pos + 4 > s.length()) {
                            throw error("bad \\u escape");
                        }
                        try {
                            out.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                    }
                    default -> {
                        pos--;
                        throw error("unknown escape '\\" + e + "'");
                    }
                }
            }
        }

        Tag scalar(String token, int start) {
            if (token.equals("true")) {
                return ByteTag.ONE;
            }
            if (token.equals("false")) {
                return ByteTag.ZERO;
            }
            char last = Character.toLowerCase(token.charAt(token.length() - 1));
            String body = token.substring(0, token.length() - 1);
            try {
                if (INTEGER.matcher(token).matches()) {
                    return IntTag.valueOf(Integer.parseInt(token));
                }
                if (INTEGER.matcher(body).matches()) {
                    switch (last) {
                        case 'b' -> {
                            return ByteTag.valueOf(Byte.parseByte(body));
                        }
                        case 's' -> {
                            return ShortTag.valueOf(Short.parseShort(body));
                        }
                        case 'l' -> {
                            return LongTag.valueOf(Long.parseLong(body));
                        }
                        default -> {
                        }
                    }
                }
                if (last == 'f' || last == 'd') {
                    String n = body.startsWith("+") ? body.substring(1) : body;
                    boolean special = n.equals("NaN") || n.equals("Infinity") || n.equals("-Infinity");
                    if (special || DECIMAL.matcher(body).matches()) {
                        return last == 'f' ? FloatTag.valueOf(Float.parseFloat(n)) : DoubleTag.valueOf(Double.parseDouble(n));
                    }
                }
                if (DECIMAL.matcher(token).matches() && (token.contains(".") || token.contains("e") || token.contains("E"))) {
                    return DoubleTag.valueOf(Double.parseDouble(token));
                }
            } catch (NumberFormatException e) {
                pos = start;
                throw error("number '" + token + "' is out of range");
            }
            return StringTag.valueOf(token);
        }
    }
}
