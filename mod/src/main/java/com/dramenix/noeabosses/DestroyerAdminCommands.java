/*
 * Builds the Brigadier subtree under the literal destroyer for administrators, and the caller
 * attaches it to a root command. Report, rank, succession and energy subcommands delegate to
 * DestroyerAdminService, which returns 1 on success and 0 on failure. The hakai subcommands call
 * DestroyerRoleService directly for the command's own player.
 */
package com.dramenix.noeabosses;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;

public final class DestroyerAdminCommands {
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        // The bare literal and report without an argument both report on the player who ran the
        // command. The energy amount is limited to 0..100000 by its argument type, before the
        // service caps it further by rank.
        return Commands.m_82127_("destroyer")
                .executes(context -> DestroyerAdminService.report(context.getSource(), context.getSource().m_81375_()))
                .then(Commands.m_82127_("report")
                        .executes(context -> DestroyerAdminService.report(context.getSource(), context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> DestroyerAdminService.report(context.getSource(), EntityArgument.m_91474_(context, "player")))))
                .then(role("candidate", DestroyerRank.CANDIDATE))
                .then(role("apprentice", DestroyerRank.APPRENTICE))
                .then(role("appoint", DestroyerRank.DESTROYER))
                .then(Commands.m_82127_("replace")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> DestroyerAdminService.replace(context.getSource(), EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("revoke")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> DestroyerAdminService.revoke(context.getSource(), EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("energy")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .then(Commands.m_82129_("amount", IntegerArgumentType.integer(0, 100_000))
                                        .executes(context -> DestroyerAdminService.energy(context.getSource(), EntityArgument.m_91474_(context, "player"), IntegerArgumentType.getInteger(context, "amount"))))))
                .then(Commands.m_82127_("hakai")
                        .executes(context -> DestroyerRoleService.channelHakai(context.getSource().m_81375_(), false))
                        .then(Commands.m_82127_("beam").executes(context -> DestroyerRoleService.channelHakaiBeam(context.getSource().m_81375_(), false))));
    }

    /**
     * Shared builder for candidate, apprentice and appoint. Each takes one player argument and
     * differs only in the rank passed to assign, so appoint sets DESTROYER.
     */
    private static com.mojang.brigadier.builder.LiteralArgumentBuilder<CommandSourceStack> role(String name, DestroyerRank rank) {
        return Commands.m_82127_(name).then(Commands.m_82129_("player", EntityArgument.m_91466_())
                .executes(context -> DestroyerAdminService.assign(context.getSource(), EntityArgument.m_91474_(context, "player"), rank)));
    }

    /**
     * Holds only static builders and is never instantiated.
     */
    private DestroyerAdminCommands() {
    }
}
