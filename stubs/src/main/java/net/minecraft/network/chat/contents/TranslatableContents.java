// Stand-in for the game's TranslatableContents: a language key with arguments, resolved through Language.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

import java.util.Arrays;

public final class TranslatableContents implements ComponentContents {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        // The arguments are copied here and again in getArgs, while the game's class keeps and
        // returns the given array itself, so changes to it show through there.
        this.args = args.clone();
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args.clone();
    }

    @Override
    public String resolve() {
        Language language = Language.getInstance();
        String template = fallback != null ? language.getOrDefault(key, fallback) : language.getOrDefault(key);
        return format(template, args);
    }

    /**
     * Fills {@code %s} (next argument), {@code %N$s} (argument N, from 1) and {@code %%}. A malformed
     * template or a missing argument gives the template unchanged.
     */
    public static String format(String template, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        int i = 0;
        int n = template.length();
        while (i < n) {
            char c = template.charAt(i);
            if (c != '%') {
                out.append(c);
                i++;
                continue;
            }
            if (i + 1 >= n) {
                return template;
            }
            char d = template.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i += 2;
            } else if (d == 's') {
                if (next >= args.length) {
                    return template;
                }
                out.append(argString(args[next++]));
                i += 2;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < n && Character.isDigit(template.charAt(j))) {
                    j++;
                }
                if (j + 1 >= n || template.charAt(j) != '$' || template.charAt(j + 1) != 's') {
                    return template;
                }
                int index = Integer.parseInt(template.substring(i + 1, j)) - 1;
                if (index < 0 || index >= args.length) {
                    return template;
                }
                out.append(argString(args[index]));
                i = j + 2;
            } else {
                return template;
            }
        }
        return out.toString();
    }

    private static String argString(Object arg) {
        if (arg instanceof Component component) {
            return component.getString();
        }
        return String.valueOf(arg);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || o instanceof TranslatableContents other && key.equals(other.key)
                && java.util.Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args);
    }

    @Override
    public int hashCode() {
        return key.hashCode() * 31 + Arrays.hashCode(args);
    }

    @Override
    public String toString() {
        // Unlike the game's text form, this leaves out the fallback even when one is set.
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
