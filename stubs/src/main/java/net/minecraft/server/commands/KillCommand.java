// Stand-in for Minecraft's /kill: /kill [targets] kills each target (the source itself when none is given)
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/**
 * Feedback here is fixed English text, where the game sends translatable components.
 */
public final class KillCommand {
    /** register */
    public static void m_137807_(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("kill").requires(source -> source.m_6761_(2))
                .executes(context -> kill(context.getSource(), List.of(context.getSource().m_81374_())))
                .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                        .executes(context -> kill(context.getSource(), EntityArgument.m_91461_(context, "targets")))));
    }

    private static int kill(CommandSourceStack source, Collection<? extends Entity> targets) throws CommandSyntaxException {
        for (Entity target : targets) target.m_6074_();
        source.m_288197_(() -> Component.m_237113_(targets.size() == 1
                ? "Killed " + targets.iterator().next().m_5446_().getString() : "Killed " + targets.size() + " entities"), true);
        return targets.size();
    }

    private KillCommand() {
    }
}
