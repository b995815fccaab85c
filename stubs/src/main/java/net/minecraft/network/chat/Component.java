// Stand-in for the game's Component: styled chat text (literal or translated), with appended siblings.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.ArrayList;
import java.util.List;

public interface Component extends FormattedText {
    Codec<Component> CODEC = ComponentSerialization.CODEC;

    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** The full text: this part's resolved text, then every sibling's. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().resolve());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key) {
        return new MutableComponent(new TranslatableContents(key, null, new Object[0]), new ArrayList<>(), Style.EMPTY);
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, null, args), new ArrayList<>(), Style.EMPTY);
    }
}
