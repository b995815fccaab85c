// Stand-in for the game's Font: fixed metrics (6 px per character, 9 px line height) and simple word wrapping.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    /**
     * Every visible character counts as 6 px here, unlike the game's Font, which measures each
     * glyph by its own advance, so a narrow letter such as 'i' takes less room.
     */
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    /** Width in GUI pixels; a section sign and the character after it (a formatting code) take no room. */
    public int width(String text) {
        if (text == null) {
            return 0;
        }
        return visibleLength(text) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return text == null ? 0 : width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return text == null ? 0 : width(text.text());
    }

    /** Breaks text into lines no wider than maxWidth, at spaces where possible; explicit newlines break too. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        // Each wrapped line carries only the outer component's style in this stub, while the
        // game's Font keeps the style of each styled part through the wrapping.
        Style style = styleOf(text);
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : splitToStrings(text == null ? "" : text.getString(), maxWidth)) {
            lines.add(FormattedCharSequence.forward(line, style));
        }
        return lines;
    }

    public List<String> splitToStrings(String text, int maxWidth) {
        int maxChars = Math.max(1, maxWidth / CHAR_WIDTH);
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (visibleLength(rest) > maxChars) {
                int cut = cutIndex(rest, maxChars);
                int space = rest.lastIndexOf(' ', cut);
                if (space > 0) {
                    lines.add(rest.substring(0, space));
                    rest = rest.substring(space + 1);
                } else {
                    lines.add(rest.substring(0, cut));
                    rest = rest.substring(cut);
                }
            }
            lines.add(rest);
        }
        return lines;
    }

    /** Cuts text to fit maxWidth, keeping the start. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int maxChars = Math.max(0, maxWidth / CHAR_WIDTH);
        return visibleLength(text) <= maxChars ? text : text.substring(0, cutIndex(text, maxChars));
    }

    private static Style styleOf(FormattedText text) {
        if (text instanceof MutableComponent mutable) {
            return mutable.getStyle();
        }
        if (text instanceof Component component) {
            return component.getStyle();
        }
        return Style.EMPTY;
    }

    static int visibleLength(String text) {
        int count = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7' && i < text.length()) {
                i += Character.charCount(text.codePointAt(i));
                continue;
            }
            count++;
        }
        return count;
    }

    /** String index just after the first maxChars visible characters. */
    private static int cutIndex(String text, int maxChars) {
        int count = 0;
        int i = 0;
        while (i < text.length() && count < maxChars) {
            int cp = text.codePointAt(i);
            i += Character.charCount(cp);
            if (cp == '\u00a7' && i < text.length()) {
                i += Character.charCount(text.codePointAt(i));
                continue;
            }
            count++;
        }
        return i;
    }
}
