// Stand-in for Minecraft's /give: /give <targets> <item> [count] puts the item into each target's inventory, dropping what does not fit
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.LiteralMessage;
import java.util.Collection;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class GiveCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_ITEM =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown item '" + id + "'"));

    /** register */
    public static void m_137772_(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The item is only an id here, so no item data can follow it as in the game, and no cap on
        // the total count is checked.
        dispatcher.register(Commands.m_82127_("give").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("targets", EntityArgument.m_91470_())
                        .then(Commands.m_82129_("item", ResourceLocationArgument.m_106984_())
                                .executes(context -> give(context.getSource(), ResourceLocationArgument.m_107011_(context, "item"),
                                        EntityArgument.m_91477_(context, "targets"), 1))
                                .then(Commands.m_82129_("count", IntegerArgumentType.integer(1))
                                        .executes(context -> give(context.getSource(), ResourceLocationArgument.m_107011_(context, "item"),
                                                EntityArgument.m_91477_(context, "targets"), IntegerArgumentType.getInteger(context, "count")))))));
    }

    private static int give(CommandSourceStack source, ResourceLocation id, Collection<ServerPlayer> targets, int count)
            throws CommandSyntaxException {
        Item item = ForgeRegistries.ITEMS.getValue(id);
        if (item == null || ForgeRegistries.ITEMS.getKey(item) == null || !ForgeRegistries.ITEMS.getKey(item).equals(id)) {
            throw ERROR_UNKNOWN_ITEM.create(id);
        }
        for (ServerPlayer player : targets) {
            int left = count;
            while (left > 0) {
                ItemStack stack = new ItemStack(item, Math.min(left, item.m_41459_()));
                left -= stack.m_41613_();
                // Leftovers are just dropped here; the game also clears the drop's pickup delay
                // and ties it to the player, and plays a pickup sound when everything fits.
                if (!player.m_36356_(stack) || !stack.m_41619_()) player.m_36176_(stack, false);
            }
        }
        String name = new ItemStack(item).m_41786_().getString();
        source.m_288197_(() -> Component.m_237113_(targets.size() == 1
                ? "Gave " + count + " [" + name + "] to " + targets.iterator().next().m_5446_().getString()
                : "Gave " + count + " [" + name + "] to " + targets.size() + " players"), true);
        return targets.size();
    }

    private GiveCommand() {
    }
}
