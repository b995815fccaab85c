// Stand-in for the game's FormattedText: text that can be shown (components and plain strings).
package net.minecraft.network.chat;

public interface FormattedText {
    FormattedText EMPTY = of("");

    String getString();

    static FormattedText of(String text) {
        return new Plain(text);
    }

    record Plain(String text) implements FormattedText {
        @Override
        public String getString() {
            return text;
        }
    }
}
