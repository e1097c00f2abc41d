// Stand-in for Brigadier's IntegerArgumentType: parses a int within optional bounds
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() {
        return integer(Integer.MIN_VALUE);
    }

    public static IntegerArgumentType integer(int min) {
        return integer(min, Integer.MAX_VALUE);
    }

    public static IntegerArgumentType integer(int min, int max) {
        return new IntegerArgumentType(min, max);
    }

    public static int getInteger(CommandContext<?> context, String name) {
        return context.getArgument(name, int.class);
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int result = reader.readInt();
        if (result < minimum) {
            reader.setCursor(start);
            throw CommandSyntaxException.at("Integer must not be less than " + minimum + ", found " + result, reader);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.at("Integer must not be more than " + maximum + ", found " + result, reader);
        }
        return result;
    }

    @Override
    public String toString() {
        // toString always gives both bounds, unlike Brigadier, which writes integer() when both
        // bounds are the defaults and integer(min) when only the maximum is.
        return "integer(" + minimum + ", " + maximum + ")";
    }
}
