// Stand-in for the game's FormattedText: text that can be shown (components and plain strings).
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();
}
