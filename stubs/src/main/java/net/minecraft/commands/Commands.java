// Stand-in for Minecraft's Commands: the server's command dispatcher, the literal/argument builders and running a typed command
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.commands.ExecuteCommand;
import net.minecraft.server.commands.FillCommand;
import net.minecraft.server.commands.FunctionCommand;
import net.minecraft.server.commands.GameModeCommand;
import net.minecraft.server.commands.GiveCommand;
import net.minecraft.server.commands.KillCommand;
import net.minecraft.server.commands.SummonCommand;
import net.minecraft.server.commands.TeleportCommand;
import net.minecraft.server.commands.TimeCommand;
import org.slf4j.Logger;

public class Commands {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** The vanilla commands a player with cheats uses; the mod's come with RegisterCommandsEvent. */
    public Commands() {
        // Takes no CommandSelection or CommandBuildContext and registers nine commands only; the
        // game registers every vanilla command for the selection, and Forge posts
        // RegisterCommandsEvent from the constructor.
        GameModeCommand.register(dispatcher);
        GiveCommand.m_137772_(dispatcher);
        KillCommand.m_137807_(dispatcher);
        SummonCommand.m_138814_(dispatcher);
        TeleportCommand.m_139008_(dispatcher);
        TimeCommand.m_139071_(dispatcher);
        ExecuteCommand.register(dispatcher);
        FillCommand.register(dispatcher);
        FunctionCommand.register(dispatcher);
    }

    /** literal */
    public static LiteralArgumentBuilder<CommandSourceStack> m_82127_(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return m_82127_(name);
    }

    /** argument */
    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> m_82129_(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return m_82129_(name, type);
    }

    /** getDispatcher */
    public CommandDispatcher<CommandSourceStack> m_82094_() {
        return dispatcher;
    }

    /**
     * performPrefixedCommand: runs a command typed with or without its leading slash; a syntax error or an
     * exception in the command is told to the source, and the result is 0 then.
     */
    public int m_230957_(CommandSourceStack source, String command) {
        String input = command.startsWith("/") ? command.substring(1) : command;
        try {
            return dispatcher.execute(input, source);
        } catch (CommandSyntaxException e) {
            source.m_81352_(Component.m_237113_(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                // The gray context has no click event, unlike the game, where clicking it puts the
                // command back in the chat box.
                MutableComponent context = Component.m_237119_().m_130944_(ChatFormatting.GRAY);
                if (cursor > 10) {
                    context.m_130946_("...");
                }
                context.m_130946_(e.getInput().substring(Math.max(0, cursor - 10), cursor));
                if (cursor < e.getInput().length()) {
                    context.m_7220_(Component.m_237113_(e.getInput().substring(cursor))
                            .m_130944_(ChatFormatting.RED, ChatFormatting.UNDERLINE));
                }
                context.m_7220_(Component.m_237113_("<--[HERE]").m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC));
                source.m_81352_(context);
            }
            return 0;
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", input, e);
            // The reply is plain text with the exception's toString, unlike the game, which sends
            // a translatable failure with the exception's message on hover.
            source.m_81352_(Component.m_237113_("An unexpected error occurred trying to execute that command: "
                    + e));
            return 0;
        }
    }

    /** Stand-in for Commands.CommandSelection: which server kind the commands are registered for */
    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
