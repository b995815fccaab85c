// Stand-in for the game's FormattedCharSequence: a run of text with one style (a laid-out line).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

public interface FormattedCharSequence {
    String text();

    Style style();

    static FormattedCharSequence forward(String text, Style style) {
        return new Forward(text, style);
    }

    record Forward(String text, Style style) implements FormattedCharSequence {
    }
}
