// Stand-in for Minecraft's /time set: sets the time of day of every level (day, noon, night, midnight or a tick count)
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

public final class TimeCommand {
    /** register */
    public static void m_139071_(CommandDispatcher<CommandSourceStack> dispatcher) {
        var set = Commands.m_82127_("set").then(Commands.m_82129_("time", IntegerArgumentType.integer(0))
                .executes(context -> setTime(context.getSource(), IntegerArgumentType.getInteger(context, "time"))));
        for (Map.Entry<String, Integer> named : Map.of("day", 1000, "noon", 6000, "night", 13000, "midnight", 18000).entrySet()) {
            set.then(Commands.m_82127_(named.getKey()).executes(context -> setTime(context.getSource(), named.getValue())));
        }
        dispatcher.register(Commands.m_82127_("time").requires(source -> source.m_6761_(2)).then(set));
    }

    private static int setTime(CommandSourceStack source, int time) {
        for (ServerLevel level : source.m_81377_().m_129785_()) level.m_8615_(time);
        source.m_288197_(() -> Component.m_237113_("Set the time to " + time), true);
        // The game returns the new day time modulo 24000; this gives back the value as set, which
        // can exceed that.
        return time;
    }

    private TimeCommand() {
    }
}
