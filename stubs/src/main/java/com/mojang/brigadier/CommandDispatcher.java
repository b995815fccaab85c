// Stand-in for the command library's CommandDispatcher: holds the command tree, parses input against it, runs and completes commands.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // ---- parsing ----

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        return parseNodes(root, command, new CommandContextBuilder<>(source, root));
    }

    /**
     * Tries every relevant child of {@code node} at the reader's position. A child that parses must be followed by the
     * end of input or a space; after a space its own children are tried. The best outcome wins: fully consumed input
     * first, then the one that got furthest. When no child parses, the result stays at {@code node} with the errors.
     */
    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getRelevantNodes(original)) {
            if (!child.canUse(source)) continue;
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(original);
            try {
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.at(reader, "Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            } catch (RuntimeException e) {
                errors.put(child, CommandSyntaxException.at(reader, e.getMessage() == null ? e.toString() : e.getMessage()));
                continue;
            }
            context.withCommand(child.getCommand());
            context.withNode(child);
            ParseResults<S> result;
            if (reader.canRead()) {
                reader.skip(); // the separator
                result = parseNodes(child, reader, context);
            } else {
                result = new ParseResults<>(context, reader, Map.of());
            }
            // Candidates are ranked by isBetter, which weighs an attached command and then the
            // cursor. The library instead sorts by full consumption and then by having no errors,
            // keeping the earlier candidate on a tie.
            if (best == null || isBetter(result, best)) best = result;
        }
        if (best != null) return best;
        return new ParseResults<>(contextSoFar, original, errors);
    }

    private static <S> boolean isBetter(ParseResults<S> candidate, ParseResults<S> current) {
        boolean candidateDone = !candidate.getReader().canRead();
        boolean currentDone = !current.getReader().canRead();
        if (candidateDone != currentDone) return candidateDone;
        if (candidateDone) {
            boolean candidateRuns = candidate.getContext().getCommand() != null;
            boolean currentRuns = current.getContext().getCommand() != null;
            if (candidateRuns != currentRuns) return candidateRuns;
        }
        return candidate.getReader().getCursor() > current.getReader().getCursor();
    }

    // ---- execution ----

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        StringReader reader = parse.getReader();
        if (reader.canRead()) {
            // Throws the first recorded error whenever any exist, unlike the library, which
            // rethrows one only when exactly one child failed.
            if (!parse.getExceptions().isEmpty()) throw parse.getExceptions().values().iterator().next();
            if (parse.getContext().getNodes().isEmpty()) throw CommandSyntaxException.at(reader, "Unknown command");
            throw CommandSyntaxException.at(reader, "Incorrect argument for command");
        }
        CommandContext<S> context = parse.getContext().build(reader.getString());
        if (context.getCommand() == null) {
            throw CommandSyntaxException.at(reader, parse.getContext().getNodes().isEmpty() ? "Unknown command" : "Unknown or incomplete command");
        }
        // There are no redirects or forks here, so one command runs for one source, unlike the
        // library's execute.
        return context.getCommand().run(context);
    }

    // ---- suggestions ----
}
