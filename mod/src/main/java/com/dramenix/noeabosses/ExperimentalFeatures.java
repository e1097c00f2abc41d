/*
 * Stores two per-player switches, experimental combat and grabs, in V090Data and exposes them as
 * an "experimental" command branch. The commands and the clickable chat rows both route to set.
 * set writes the flags, saves and syncs them, and shuts down the dependent services for any switch
 * that ends up off. It then reprints the current state through show.
 */
package com.dramenix.noeabosses;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class ExperimentalFeatures {
    public static boolean combat(Player p) {
        return V090Data.getOrMigrate(p).experimentalCombat;
    }

    public static boolean grabs(Player p) {
        return V090Data.getOrMigrate(p).experimentalGrabs;
    }

    /**
     * Builds experimental to show the state, experimental combat or grab to toggle one switch, the
     * same with on or off to set it, and experimental on or off for both switches. The chat rows
     * run /noea experimental commands, so the returned node is expected to be attached under a
     * noea root.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        var root = Commands.m_82127_("experimental")
                .executes(c -> show(c.getSource().m_81375_()));
        // feature is a new variable on each pass of the loop, so each row's lambdas capture their
        // own feature name.
        for (String feature : new String[]{"combat", "grab"}) {
            // A bare feature name toggles: it reads the current flag and sets the inverse.
            var row = Commands.m_82127_(feature)
                    .executes(c -> set(c.getSource().m_81375_(), feature,
                            feature.equals("combat")
                                    ? !combat(c.getSource().m_81375_())
                                    : !grabs(c.getSource().m_81375_())));
            row.then(Commands.m_82127_("on")
                    .executes(c -> set(c.getSource().m_81375_(), feature, true)));
            row.then(Commands.m_82127_("off")
                    .executes(c -> set(c.getSource().m_81375_(), feature, false)));
            root.then(row);
        }
        root.then(Commands.m_82127_("on")
                .executes(c -> set(c.getSource().m_81375_(), "all", true)));
        root.then(Commands.m_82127_("off")
                .executes(c -> set(c.getSource().m_81375_(), "all", false)));
        return root;
    }

    /**
     * feature selects by exclusion: "grab" touches only grabs, "combat" only combat, and any other
     * string, such as "all", sets both.
     */
    public static int set(ServerPlayer p, String feature, boolean on) {
        V090Data d = V090Data.getOrMigrate(p);
        if (!feature.equals("grab")) d.experimentalCombat = on;
        if (!feature.equals("combat")) d.experimentalGrabs = on;
        V090Data.save(p, d);
        V090Network.sync(p, d);
        // Teardown depends on the stored flags after the write, not on the feature argument. So
        // turning grabs off also reruns the combat teardown if combat was already off.
        if (!d.experimentalCombat) {
            AerialCombatService.disable(p);
            StepVanishService.disable(p);
            CombatDiagnostics.stop(p, true);
        }
        if (!d.experimentalGrabs) GrabService.disableExperimental(p);
        return show(p);
    }

    /**
     * Returns 1 as the command result; set passes this value through.
     */
    public static int show(ServerPlayer p) {
        p.m_213846_(Component.m_237113_("Experimental features — click a switch. These settings apply to your character."));
        row(p, "Noea Styled Combat (combos / Step Vanish)", "combat", combat(p));
        row(p, "Grabs (carry / throw)", "grab", grabs(p));
        return 1;
    }

    private static void row(ServerPlayer p, String label, String feature, boolean on) {
        // The switch runs the opposite state, so clicking [ON] sends off and clicking [OFF] sends
        // on; hovering shows the exact command.
        String command = "/noea experimental " + feature + (on ? " off" : " on");
        p.m_213846_(Component.m_237113_(label + ": ").m_7220_(Component.m_237113_(on ? "[ON]" : "[OFF]")
                .m_130938_(style -> style.m_131140_(on ? ChatFormatting.GREEN : ChatFormatting.GRAY)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, Component.m_237113_(command))))));
    }

    private ExperimentalFeatures() {}
}
