// Stand-in for Brigadier's CommandDispatcher: holds the command tree, parses command strings against it and runs them
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps only registration, parsing and running, while Brigadier's dispatcher also offers usage
 * text, completion suggestions, path lookup and a result consumer that is told of each command
 * run.
 */
public class CommandDispatcher<S> {
    public static final char ARGUMENT_SEPARATOR_CHAR = ' ';

    private final RootCommandNode<S> root;

    public CommandDispatcher(RootCommandNode<S> root) {
        this.root = root;
    }

    public CommandDispatcher() {
        this(new RootCommandNode<>());
    }

    /**
     * Brigadier's register returns the freshly built node, even when addChild merged it into an
     * existing one.
     */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> built = command.build();
        root.addChild(built);
        // Registering a literal that already stands merges into the existing node, which is returned.
        return (LiteralCommandNode<S>) root.getChild(built.getName());
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(new StringReader(input), source);
    }

    public int execute(StringReader input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) {
                throw parse.getExceptions().values().iterator().next();
            }
            if (parse.getContext().getRange().isEmpty()) {
                throw CommandSyntaxException.at("Unknown command", parse.getReader());
            }
            throw CommandSyntaxException.at("Incorrect argument for command", parse.getReader());
        }
        String command = parse.getReader().getString();
        CommandContext<S> original = parse.getContext().build(command);
        List<CommandContext<S>> contexts = List.of(original);
        int result = 0;
        boolean found = false;
        while (!contexts.isEmpty()) {
            List<CommandContext<S>> next = new ArrayList<>();
            for (CommandContext<S> context : contexts) {
                CommandContext<S> child = context.getChild();
                if (child != null) {
                    if (!child.getNodes().isEmpty()) {
                        found = true;
                        RedirectModifier<S> modifier = context.getRedirectModifier();
                        if (modifier == null) {
                            next.add(child.copyFor(context.getSource()));
                        } else {
                            Collection<S> sources = modifier.apply(context);
                            for (S redirected : sources) {
                                next.add(child.copyFor(redirected));
                            }
                        }
                    }
                } else if (context.getCommand() != null) {
                    found = true;
                    // Only this context's own fork flag is read, whereas Brigadier treats the rest
                    // of the run as forked once a forked redirect is met and then also ignores a
                    // failing redirect modifier.
                    if (context.isForked()) {
                        try {
                            result += context.getCommand().run(context);
                        } catch (CommandSyntaxException ignored) {
                            // A forked command's failure does not stop the others.
                        }
                    } else {
                        result += context.getCommand().run(context);
                    }
                }
            }
            contexts = next;
        }
        if (!found) {
            throw CommandSyntaxException.at("Unknown or incomplete command", parse.getReader());
        }
        // When the run was forked, Brigadier returns the count of commands that succeeded instead
        // of this sum.
        return result;
    }

    public ParseResults<S> parse(String command, S source) {
        return parse(new StringReader(command), source);
    }

    public ParseResults<S> parse(StringReader command, S source) {
        CommandContextBuilder<S> context = new CommandContextBuilder<>(this, source, root, command.getCursor());
        return parseNodes(root, command, context);
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader originalReader,
            CommandContextBuilder<S> contextSoFar) {
        S source = contextSoFar.getSource();
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        List<ParseResults<S>> potentials = new ArrayList<>();
        int cursor = originalReader.getCursor();
        for (CommandNode<S> child : node.getRelevantNodes(originalReader)) {
            if (!child.canUse(source)) {
                continue;
            }
            CommandContextBuilder<S> context = contextSoFar.copy();
            StringReader reader = new StringReader(originalReader);
            try {
                // A RuntimeException from the child's parse escapes here, while Brigadier turns it
                // into a CommandSyntaxException kept for that child.
                child.parse(reader, context);
                if (reader.canRead() && reader.peek() != ARGUMENT_SEPARATOR_CHAR) {
                    throw CommandSyntaxException.at(
                            "Expected whitespace to end one argument, but found trailing data", reader);
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                reader.setCursor(cursor);
                continue;
            }
            context.withCommand(child.getCommand());
            if (reader.canRead(child.getRedirect() == null ? 2 : 1)) {
                reader.skip();
                if (child.getRedirect() != null) {
                    CommandContextBuilder<S> childContext = new CommandContextBuilder<>(this, source,
                            child.getRedirect(), reader.getCursor());
                    ParseResults<S> parse = parseNodes(child.getRedirect(), reader, childContext);
                    context.withChild(parse.getContext());
                    return new ParseResults<>(context, parse.getReader(), parse.getExceptions());
                }
                potentials.add(parseNodes(child, reader, context));
            } else {
                potentials.add(new ParseResults<>(context, reader, Map.of()));
            }
        }
        if (!potentials.isEmpty()) {
            ParseResults<S> best = potentials.get(0);
            for (ParseResults<S> candidate : potentials) {
                if (better(candidate, best)) {
                    best = candidate;
                }
            }
            return best;
        }
        return new ParseResults<>(contextSoFar, originalReader, errors);
    }

    private static <S> boolean better(ParseResults<S> candidate, ParseResults<S> best) {
        boolean candidateDone = !candidate.getReader().canRead();
        boolean bestDone = !best.getReader().canRead();
        if (candidateDone != bestDone) {
            return candidateDone;
        }
        return candidate.getExceptions().isEmpty() && !best.getExceptions().isEmpty();
    }
}
