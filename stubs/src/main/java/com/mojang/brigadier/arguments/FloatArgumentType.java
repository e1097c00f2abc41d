// Stand-in for Brigadier's FloatArgumentType: parses a float within optional bounds
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg() {
        return floatArg(-Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min) {
        return floatArg(min, Float.MAX_VALUE);
    }

    public static FloatArgumentType floatArg(float min, float max) {
        return new FloatArgumentType(min, max);
    }

    public static float getFloat(CommandContext<?> context, String name) {
        return context.getArgument(name, float.class);
    }

    public float getMinimum() {
        return minimum;
    }

    public float getMaximum() {
        return maximum;
    }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float result = reader.readFloat();
        if (result < minimum) {
            reader.setCursor(start);
            throw CommandSyntaxException.at("Float must not be less than " + minimum + ", found " + result, reader);
        }
        if (result > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.at("Float must not be more than " + maximum + ", found " + result, reader);
        }
        return result;
    }

    @Override
    public String toString() {
        // toString always gives both bounds under the name floatArg, unlike Brigadier, which
        // writes float() when both bounds are the defaults and float(min) when only the maximum
        // is.
        return "floatArg(" + minimum + ", " + maximum + ")";
    }
}
