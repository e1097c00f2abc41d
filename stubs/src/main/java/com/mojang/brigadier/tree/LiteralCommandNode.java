// Stand-in for Brigadier's LiteralCommandNode: a node matched by one fixed word
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect,
            RedirectModifier<S> modifier, boolean forks) {
        super(command, requirement, redirect, modifier, forks);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead(literal.length())
                && reader.getString().startsWith(literal, start)) {
            int end = start + literal.length();
            if (end == reader.getString().length() || reader.getString().charAt(end) == ' ') {
                reader.setCursor(end);
                contextBuilder.withNode(this, StringRange.between(start, end));
                return;
            }
        }
        // Brigadier throws its built-in literalIncorrect error at this point, while this stub
        // builds its own message.
        throw CommandSyntaxException.at("Incorrect literal for '" + literal + "'", reader);
    }

    @Override
    public String getUsageText() {
        return literal;
    }

    @Override
    public String toString() {
        return "<literal " + literal + ">";
    }
}
