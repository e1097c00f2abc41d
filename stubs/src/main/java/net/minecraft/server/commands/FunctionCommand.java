// Stand-in for Minecraft's /function: /function <name> runs each command line of that function from the loaded datapacks, as the source that ran it
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public final class FunctionCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_FUNCTION =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown function " + id));

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("function").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("name", ResourceLocationArgument.m_106984_())
                        .executes(context -> run(context.getSource(), ResourceLocationArgument.m_107011_(context, "name")))));
    }

    /** A line that fails is skipped, as the game skips it, and the next runs. */
    private static int run(CommandSourceStack source, ResourceLocation id) throws CommandSyntaxException {
        List<String> lines = source.m_81377_().getFunctionLibrary().getFunction(id).orElseThrow(() -> ERROR_UNKNOWN_FUNCTION.create(id));
        CommandDispatcher<CommandSourceStack> dispatcher = source.m_81377_().m_129892_().m_82094_();
        for (String line : lines) {
            try {
                dispatcher.execute(line, source);
            } catch (CommandSyntaxException ignored) {
                // The game's function runner goes on with the next line.
            }
        }
        source.m_288197_(() -> Component.m_237113_("Executed " + lines.size() + " commands from function '" + id + "'"), true);
        return lines.size();
    }

    private FunctionCommand() {
    }
}
