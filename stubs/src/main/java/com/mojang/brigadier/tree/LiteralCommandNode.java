// Stand-in for the command library's LiteralCommandNode: a fixed, case-sensitive word.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() { return literal; }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.getString();
        int end = start + literal.length();
        if (end <= text.length() && text.startsWith(literal, start) && (end == text.length() || text.charAt(end) == ' ')) {
            // Brigadier also adds this node and its range to the context builder; this stub only
            // moves the cursor.
            reader.setCursor(end);
            return;
        }
        throw CommandSyntaxException.at(reader, "Expected literal " + literal);
    }
}
