// Stand-in for the game's component codec: a plain string, or a map with text/translate, with, color, bold, italic, underlined, extra.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component value) {
            return DataResult.success(encode(ops, value));
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            try {
                return DataResult.success(decode(ops, input));
            } catch (IllegalArgumentException e) {
                return DataResult.error(e::getMessage);
            }
        }

        @Override
        public String toString() {
            return "Component";
        }
    };

    private ComponentSerialization() {
    }

    private static <T> T encode(DynamicOps<T> ops, Component c) {
        Style style = c.getStyle();
        ComponentContents contents = c.getContents();
        if (contents instanceof PlainTextContents plain && style.isEmpty() && c.getSiblings().isEmpty()) {
            return ops.createString(plain.text());
        }
        Map<String, T> map = new LinkedHashMap<>();
        if (contents instanceof TranslatableContents tr) {
            map.put("translate", ops.createString(tr.getKey()));
            if (tr.getFallback() != null) {
                map.put("fallback", ops.createString(tr.getFallback()));
            }
            Object[] args = tr.getArgs();
            if (args.length > 0) {
                List<T> with = new ArrayList<>();
                for (Object arg : args) {
                    with.add(arg instanceof Component ac ? encode(ops, ac) : ops.createString(String.valueOf(arg)));
                }
                map.put("with", ops.createList(with));
            }
        } else {
            map.put("text", ops.createString(contents.resolve()));
        }
        if (style.getColor() != null) {
            // Colour is written as a number here, but the game writes it as a string (a colour
            // name or a '#RRGGBB' value), so a string colour from game data fails to decode in
            // this stub.
            map.put("color", ops.createInt(style.getColor()));
        }
        if (style.boldOrNull() != null) {
            map.put("bold", ops.createBoolean(style.boldOrNull()));
        }
        if (style.italicOrNull() != null) {
            map.put("italic", ops.createBoolean(style.italicOrNull()));
        }
        if (style.underlinedOrNull() != null) {
            map.put("underlined", ops.createBoolean(style.underlinedOrNull()));
        }
        if (!c.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : c.getSiblings()) {
                extra.add(encode(ops, sibling));
            }
            map.put("extra", ops.createList(extra));
        }
        return ops.createMap(map);
    }

    /**
     * Only a plain string or a map is accepted here, while the game also reads a list whose first
     * element becomes the component and the rest its siblings; map keys for other style settings,
     * such as strikethrough or click events, are silently dropped here.
     */
    private static <T> Component decode(DynamicOps<T> ops, T input) {
        DataResult<String> asString = ops.getStringValue(input);
        if (asString.isSuccess()) {
            return Component.literal(asString.getOrThrow());
        }
        Map<String, T> map = ops.getMap(input).getOrThrow(IllegalArgumentException::new);
        MutableComponent c;
        if (map.containsKey("translate")) {
            String key = string(ops, map.get("translate"));
            String fallback = map.containsKey("fallback") ? string(ops, map.get("fallback")) : null;
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                for (T arg : ops.getList(map.get("with")).getOrThrow(IllegalArgumentException::new)) {
                    DataResult<String> s = ops.getStringValue(arg);
                    args.add(s.isSuccess() ? s.getOrThrow() : decode(ops, arg));
                }
            }
            c = new MutableComponent(new TranslatableContents(key, fallback, args.toArray()), new ArrayList<>(), Style.EMPTY);
        } else if (map.containsKey("text")) {
            c = Component.literal(string(ops, map.get("text")));
        } else {
            throw new IllegalArgumentException("Component needs 'text' or 'translate': " + map.keySet());
        }
        Style style = Style.EMPTY;
        if (map.containsKey("color")) {
            style = style.withColor(ops.getNumberValue(map.get("color")).getOrThrow(IllegalArgumentException::new).intValue());
        }
        if (map.containsKey("bold")) {
            style = style.withBold(bool(ops, map.get("bold")));
        }
        if (map.containsKey("italic")) {
            style = style.withItalic(bool(ops, map.get("italic")));
        }
        if (map.containsKey("underlined")) {
            style = style.withUnderlined(bool(ops, map.get("underlined")));
        }
        c.setStyle(style);
        if (map.containsKey("extra")) {
            for (T sibling : ops.getList(map.get("extra")).getOrThrow(IllegalArgumentException::new)) {
                c.append(decode(ops, sibling));
            }
        }
        return c;
    }

    private static <T> String string(DynamicOps<T> ops, T value) {
        return ops.getStringValue(value).getOrThrow(IllegalArgumentException::new);
    }

    private static <T> boolean bool(DynamicOps<T> ops, T value) {
        return ops.getBooleanValue(value).getOrThrow(IllegalArgumentException::new);
    }
}
