// Stand-in for the command library's CommandNode: a node of the command tree with its children, requirement and command.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public abstract class CommandNode<S> {
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
    private final Map<String, ArgumentCommandNode<S, ?>> arguments = new LinkedHashMap<>();
    private final Predicate<S> requirement;
    private Command<S> command;

    protected CommandNode(Command<S> command, Predicate<S> requirement) {
        this.command = command;
        this.requirement = requirement == null ? s -> true : requirement;
    }

    public Command<S> getCommand() { return command; }
    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public boolean canUse(S source) { return requirement.test(source); }

    /** Adds a child; a child with the same name is merged (its command and children are added to the existing one). */
    public void addChild(CommandNode<S> node) {
        if (node instanceof RootCommandNode) throw new UnsupportedOperationException("Cannot add a RootCommandNode as a child to any other CommandNode");
        CommandNode<S> existing = children.get(node.getName());
        if (existing != null) {
            if (node.getCommand() != null) existing.command = node.getCommand();
            for (CommandNode<S> grandChild : node.getChildren()) existing.addChild(grandChild);
            return;
        }
        children.put(node.getName(), node);
        if (node instanceof LiteralCommandNode<S> literal) literals.put(node.getName(), literal);
        else if (node instanceof ArgumentCommandNode<S, ?> argument) arguments.put(node.getName(), argument);
    }

    /** The children worth trying at the reader's position: the literal equal to the next word, else every argument child. */
    public Collection<? extends CommandNode<S>> getRelevantNodes(StringReader input) {
        if (!literals.isEmpty()) {
            int start = input.getCursor();
            int end = start;
            String text = input.getString();
            while (end < text.length() && text.charAt(end) != ' ') end++;
            LiteralCommandNode<S> literal = literals.get(text.substring(start, end));
            if (literal != null) return List.of(literal);
        }
        return arguments.values();
    }

    public abstract String getName();

    public abstract void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException;

    @Override
    public String toString() {
        return getClass().getSimpleName() + "<" + getName() + ">";
    }
}
