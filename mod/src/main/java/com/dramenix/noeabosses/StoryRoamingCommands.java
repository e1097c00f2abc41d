/*
 * Builds the "encounters" command branch, which works on the executing player. The bare branch and
 * "list" report the eligible moment ids for that player's progress and realm. "spawn" suggests
 * only eligible ids, but looks the typed id up in the full catalogue and leaves the final checks
 * to StoryRoamingService.spawn. "clear" discards loaded encounters near the player that are not
 * flagged as challengers.
 */
package com.dramenix.noeabosses;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;

final class StoryRoamingCommands {
    static LiteralArgumentBuilder<CommandSourceStack> branch() {
        return Commands.m_82127_("encounters")
                .executes(c -> list(c.getSource()))
                .then(Commands.m_82127_("list").executes(c -> list(c.getSource())))
                .then(Commands.m_82127_("spawn").then(Commands.m_82129_("moment", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.m_82981_(StoryRoamingCatalog.eligible(
                                StoryRoamingService.progress(c.getSource().m_81375_()),
                                StoryRoamingService.realm(c.getSource().m_81375_())
                        ).stream().map(StoryRoamingCatalog.Moment::id), b))
                        .executes(c -> {
                            var p = c.getSource().m_81375_();
                            String id = StringArgumentType.getString(c, "moment");
                            // Any catalogue id is accepted here, not just the suggested ones; a
                            // spawn that returns null is reported as a failure.
                            var m = StoryRoamingCatalog.all().stream().filter(x -> x.id().equals(id))
                                    .findFirst().orElse(null);
                            boolean ok = m != null && StoryRoamingService.spawn(p, m, true) != null;
                            c.getSource().m_288197_(() -> Component.m_237113_(ok
                                    ? "Neutral story encounter spawned nearby. In Survival, punch to challenge."
                                    : "No spawn: story/location locked, missing native profile, or no safe loaded ground nearby."), false);
                            // The result is 1 on success and 0 otherwise, so command blocks and
                            // scripts can test it.
                            return ok ? 1 : 0;
                        })))
                .then(Commands.m_82127_("clear").executes(c -> {
                    var p = c.getSource().m_81375_();
                    int count = 0;
                    for (var m : StoryRoamingService.loaded(p.m_284548_())) {
                        // Encounters flagged NoeaStoryChallenger in their persistent data are left
                        // alone; only idle ones within the 128*128 bound are removed.
                        if (m.m_20280_(p) < 128 * 128 && !m.getPersistentData().m_128403_("NoeaStoryChallenger")) {
                            m.m_146870_(); count++;
                        }
                    }
                    // count changes inside the loop, so an effectively final copy is needed for
                    // the message lambda.
                    int n = count;
                    c.getSource().m_288197_(() -> Component.m_237113_("Removed " + n
                            + " idle story encounters within 128 blocks."), false);
                    return n;
                }));
    }

    private static int list(CommandSourceStack source) throws CommandSyntaxException {
        var p = source.m_81375_();
        List<StoryRoamingCatalog.Moment> list = StoryRoamingCatalog.eligible(StoryRoamingService.progress(p),
                StoryRoamingService.realm(p));
        source.m_288197_(() -> Component.m_237113_("Eligible story encounters ("
                        + StoryRoamingService.realm(p) + "): "
                        + list.stream().map(StoryRoamingCatalog.Moment::id).collect(Collectors.joining(", "))
                        + ". /noea test encounters spawn <moment>; clear removes nearby idle copies."),
                false);
        // The number of eligible moments is the command result.
        return list.size();
    }

    private StoryRoamingCommands() {}
}
