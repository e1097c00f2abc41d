/*
 * Builds the "v095" command literal, whose subcommands send validation, reports, composition and
 * fusion-composition reports, destroyer commands and player migration to their services. The
 * requires check on the root also hides every child, so subcommands carry no gate of their own.
 * Each targeted subcommand has two forms: without an argument it acts on the command source, and
 * with a "player" entity argument it acts on that player.
 */
package com.dramenix.noeabosses;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

/** Permission-gated v0.95 administration and diagnostic commands. */
public final class V095AdminCommands {
    /**
     * The bare literal and "report" without an argument share one handler: they pass the source
     * entity only when it is a ServerPlayer and null otherwise, so report then skips its
     * per-player lines. The composition, fusion-composition and migrate forms use m_81375_ on the
     * source instead of that instanceof test.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("v095")
                .requires(V095AdminService::authorized)
                .executes(context -> V095AdminService.report(
                        context.getSource(), context.getSource().m_81373_() instanceof ServerPlayer player
                                ? player : null))
                .then(Commands.m_82127_("validate").executes(context ->
                        V095AdminService.validate(context.getSource())))
                .then(Commands.m_82127_("report")
                        .executes(context -> V095AdminService.report(
                                context.getSource(), context.getSource().m_81373_() instanceof ServerPlayer player
                                        ? player : null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> V095AdminService.report(
                                        context.getSource(), EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("composition")
                        .executes(context -> FormCompositionShadowService.report(
                                context.getSource(), context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> FormCompositionShadowService.report(
                                        context.getSource(), EntityArgument.m_91474_(context, "player")))))
                .then(Commands.m_82127_("fusion-composition")
                        .executes(context -> FusionCompositionAuthority.report(
                                context.getSource(), context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> FusionCompositionAuthority.report(
                                        context.getSource(), EntityArgument.m_91474_(context, "player")))))
                .then(DestroyerAdminCommands.branch())
                .then(Commands.m_82127_("migrate")
                        .executes(context -> V095AdminService.migratePlayer(
                                context.getSource(), context.getSource().m_81375_()))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(context -> V095AdminService.migratePlayer(
                                        context.getSource(), EntityArgument.m_91474_(context, "player")))));
    }

    /**
     * Not instantiable; only the static branch method is used.
     */
    private V095AdminCommands() {}
}
