// Stand-in for Minecraft's /fill: /fill <from> <to> <block> sets every block of the box in the source's level to that block's default state
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class FillCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Unknown block type '" + id + "'"));
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("No blocks were filled"));

    /**
     * This stub takes only a block id, with no block state, NBT data or mode such as hollow, keep
     * or replace, and puts no cap on the box's volume, which Minecraft limits.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("fill").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("from", Vec3Argument.m_120841_()).then(Commands.m_82129_("to", Vec3Argument.m_120841_())
                        .then(Commands.m_82129_("block", ResourceLocationArgument.m_106984_())
                                .executes(context -> fill(context.getSource(), BlockPos.m_274446_(Vec3Argument.m_120844_(context, "from")),
                                        BlockPos.m_274446_(Vec3Argument.m_120844_(context, "to")), ResourceLocationArgument.m_107011_(context, "block")))))));
    }

    private static int fill(CommandSourceStack source, BlockPos from, BlockPos to, ResourceLocation id) throws CommandSyntaxException {
        Block block = BuiltInRegistries.f_256975_.m_7745_(id);
        if (block == null || !id.equals(BuiltInRegistries.f_256975_.m_7981_(block))) throw ERROR_UNKNOWN_BLOCK.create(id);
        BlockState state = block.m_49966_();
        ServerLevel level = source.m_81372_();
        int filled = 0;
        for (int x = Math.min(from.m_123341_(), to.m_123341_()); x <= Math.max(from.m_123341_(), to.m_123341_()); x++) {
            for (int y = Math.min(from.m_123342_(), to.m_123342_()); y <= Math.max(from.m_123342_(), to.m_123342_()); y++) {
                for (int z = Math.min(from.m_123343_(), to.m_123343_()); z <= Math.max(from.m_123343_(), to.m_123343_()); z++) {
                    BlockPos pos = new BlockPos(x, y, z);
                    // In this stub no neighbour shape update and no block update follow a placed
                    // block, whereas Minecraft does both.
                    if (level.m_8055_(pos) != state && level.m_7731_(pos, state, 2)) filled++;
                }
            }
        }
        if (filled == 0) throw ERROR_FAILED.create();
        int count = filled;
        source.m_288197_(() -> Component.m_237113_("Successfully filled " + count + " block(s)"), true);
        return count;
    }

    private FillCommand() {
    }
}
