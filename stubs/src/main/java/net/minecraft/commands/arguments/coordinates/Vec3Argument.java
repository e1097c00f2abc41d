// Stand-in for Minecraft's Vec3Argument: three coordinates, each absolute or relative to the source (~, ~N)
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/**
 * Parses three space-separated coordinates into values and relative flags, and m_120844_ adds the
 * source position to the relative axes when the argument is read.
 */
public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    private static final SimpleCommandExceptionType ERROR_NOT_COMPLETE =
            new SimpleCommandExceptionType(new LiteralMessage("Incomplete (expected 3 coordinates)"));

    /** Each axis: its value, added to the source's position when relative. */
    public record Coordinates(double[] values, boolean[] relative) {
        public Vec3 position(CommandSourceStack source) {
            Vec3 origin = source.m_81371_();
            return new Vec3(values[0] + (relative[0] ? origin.f_82479_ : 0.0D), values[1] + (relative[1] ? origin.f_82480_ : 0.0D),
                    values[2] + (relative[2] ? origin.f_82481_ : 0.0D));
        }
    }

    /** vec3 */
    public static Vec3Argument m_120841_() {
        return new Vec3Argument();
    }

    /** getVec3 */
    public static Vec3 m_120844_(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).position(context.getSource());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double[] values = new double[3];
        boolean[] relative = new boolean[3];
        for (int axis = 0; axis < 3; axis++) {
            if (axis > 0) {
                if (!reader.canRead() || reader.peek() != ' ') {
                    reader.setCursor(start);
                    throw ERROR_NOT_COMPLETE.createWithContext(reader);
                }
                reader.skip();
            }
            // Only ~ marks a relative axis, since Minecraft's ^ local coordinates are not read
            // here, so a ^ fails in readDouble.
            relative[axis] = reader.canRead() && reader.peek() == '~';
            if (relative[axis]) reader.skip();
            int numberStart = reader.getCursor();
            values[axis] = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0D;
            // An absolute x or z written without a decimal point stands for the block's centre, as the game reads it.
            if (!relative[axis] && axis != 1 && reader.getString().substring(numberStart, reader.getCursor()).indexOf('.') < 0) {
                values[axis] += 0.5D;
            }
        }
        return new Coordinates(values, relative);
    }
}
