// Stand-in for Minecraft's /gamemode: /gamemode survival|creative|adventure|spectator [targets] puts each target player (the source itself when none is given) in that game mode
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/**
 * Feedback here is fixed English text, where the game sends translatable components.
 */
public final class GameModeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> command = Commands.m_82127_("gamemode").requires(source -> source.m_6761_(2));
        for (GameType gameMode : GameType.values()) {
            command.then(Commands.m_82127_(gameMode.m_46405_())
                    .executes(context -> setMode(context.getSource(), List.of(context.getSource().m_81375_()), gameMode))
                    .then(Commands.m_82129_("target", EntityArgument.m_91470_())
                            .executes(context -> setMode(context.getSource(), EntityArgument.m_91477_(context, "target"), gameMode))));
        }
        dispatcher.register(command);
    }

    private static int setMode(CommandSourceStack source, Collection<ServerPlayer> targets, GameType gameMode) throws CommandSyntaxException {
        int changed = 0;
        String name = gameMode.m_46405_().substring(0, 1).toUpperCase(Locale.ROOT) + gameMode.m_46405_().substring(1) + " Mode";
        for (ServerPlayer target : targets) {
            if (!target.m_143403_(gameMode)) continue;
            changed++;
            if (target == source.m_81373_()) {
                source.m_288197_(() -> Component.m_237113_("Set own game mode to " + name), true);
            } else {
                // The target is always told here, while the game sends this message only when the
                // sendCommandFeedback game rule is on.
                target.m_213846_(Component.m_237113_("Your game mode has been updated to " + name));
                source.m_288197_(() -> Component.m_237113_("Set " + target.m_5446_().getString() + "'s game mode to " + name), true);
            }
        }
        return changed;
    }

    private GameModeCommand() {
    }
}
