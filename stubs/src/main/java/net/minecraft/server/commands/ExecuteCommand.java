// Stand-in for Minecraft's /execute, the parts a function line uses: `execute in <dimension> run <command>` runs the command in that dimension
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.tree.LiteralCommandNode;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;

public final class ExecuteCommand {
    private static final DynamicCommandExceptionType ERROR_INVALID_DIMENSION =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown dimension '" + id + "'"));

    /**
     * This stub gives /execute only the run and in branches, whereas Minecraft's also has as, at,
     * positioned, if, unless, store and others.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralCommandNode<CommandSourceStack> execute = dispatcher.register(Commands.m_82127_("execute").requires(source -> source.m_6761_(2)));
        dispatcher.register(Commands.m_82127_("execute").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("run").redirect(dispatcher.getRoot()))
                .then(Commands.m_82127_("in").then(Commands.m_82129_("dimension", ResourceLocationArgument.m_106984_())
                        .redirect(execute, context -> {
                            ResourceLocation id = ResourceLocationArgument.m_107011_(context, "dimension");
                            ServerLevel level = context.getSource().m_81377_().m_129880_(ResourceKey.m_135785_(Registries.f_256858_, id));
                            if (level == null) throw ERROR_INVALID_DIMENSION.create(id);
                            return context.getSource().m_81327_(level);
                        }))));
    }

    private ExecuteCommand() {
    }
}
