// Stand-in for the game's ComponentContents: the own text of a component (literal or translated).
package net.minecraft.network.chat;

public interface ComponentContents {
    /** This part's text, translations and arguments resolved. */
    String resolve();
}
