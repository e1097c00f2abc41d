/*
 * Builds the operator-only dummy branch of the command tree and carries out its subcommands.
 * branch registers one spawn literal per TrainingDummyEntity.Mode, each with an optional power
 * argument. It also adds remove, pulse and power subcommands that take an entity selector. spawn
 * places a new dummy three blocks ahead of the running player after checking loading, world
 * border, height and collisions. apply runs the chosen action on every selected dummy and reports
 * how many it touched.
 */
package com.dramenix.noeabosses;

import com.dramenix.noeabosses.entity.TrainingDummyEntity;
import com.dramenix.noeabosses.sense.SensePowerResolver;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Collection;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Operator commands for training dummies. */
public final class TrainingDummyCommands {
    public static LiteralArgumentBuilder<CommandSourceStack> branch() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.m_82127_("dummy")
                .requires(s -> s.m_6761_(2))
                .executes(c -> {
                    c.getSource().m_288197_(() -> Component.m_237113_("/noea dummy spawn stationary|knockback|flight [BP] \u2022 remove <targets> \u2022 power <targets> <BP> \u2022 pulse <targets>"), false);
                    return 1;
                });

        var spawn = Commands.m_82127_("spawn");
        for (TrainingDummyEntity.Mode mode : TrainingDummyEntity.Mode.values()) {
            // Literal names are the enum constants lowercased, so each Mode gets its own
            // subcommand. Without a power argument, -1 is passed, which tells spawn to derive the
            // power.
            spawn.then(Commands.m_82127_(mode.name().toLowerCase(Locale.ROOT))
                    .executes(c -> spawn(c.getSource(), mode, -1))
                    .then(Commands.m_82129_("power", DoubleArgumentType.doubleArg(1.0D, 1.0E18D))
                            .executes(c -> spawn(c.getSource(), mode, DoubleArgumentType.getDouble(c, "power")))));
        }
        root.then(spawn);

        // One selector node is built per action. Only power takes a numeric argument; the others
        // pass 0, which apply does not use for them.
        for (String action : new String[]{"remove", "pulse", "power"}) {
            var targets = Commands.m_82129_("targets", EntityArgument.m_91460_());
            if (action.equals("power")) {
                targets.then(Commands.m_82129_("power", DoubleArgumentType.doubleArg(1.0D, 1.0E18D))
                        .executes(c -> apply(c.getSource(), EntityArgument.m_91461_(c, "targets"), action, DoubleArgumentType.getDouble(c, "power"))));
            } else {
                targets.executes(c -> apply(c.getSource(), EntityArgument.m_91461_(c, "targets"), action, 0));
            }
            root.then(Commands.m_82127_(action).then(targets));
        }
        return root;
    }

    private static int spawn(CommandSourceStack source, TrainingDummyEntity.Mode mode, double power) {
        ServerLevel level = source.m_81372_();
        TrainingDummyEntity dummy = NoeaEntities.TRAINING_DUMMY.get().m_20615_(level);
        ServerPlayer owner = source.m_81373_() instanceof ServerPlayer p ? p : null;
        // Flight mode needs a player as owner, so a console or command-block source is refused
        // before anything is placed.
        if (mode == TrainingDummyEntity.Mode.FLIGHT && owner == null) {
            source.m_81352_(Component.m_237113_("Flight dummies need a trainee. Run as a player, or use /execute as <player> at @s run noea dummy spawn flight."));
            return 0;
        }

        // Three blocks ahead of the owner on the horizontal plane, or at the source position.
        Vec3 direction = owner == null ? Vec3.f_82478_
                : owner.m_20154_().m_82542_(1.0D, 0.0D, 1.0D).m_82541_().m_82490_(3.0D);
        // The look direction is flattened to the horizontal, scaled to length 3 and added to the
        // source position; a player facing along +X gets an offset of (3, 0, 0).
        Vec3 at = source.m_81371_().m_82549_(direction);
        if (!level.m_46805_(BlockPos.m_274446_(at)) || !level.m_6857_().m_61937_(BlockPos.m_274446_(at))) {
            source.m_81352_(Component.m_237113_("Choose a loaded position inside the world border."));
            return 0;
        }
        // Yaw is the owner's plus 180 degrees, so the dummy faces back toward the player.
        dummy.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, owner == null ? 0.0F : owner.m_146908_() + 180.0F, 0.0F);
        // Positioning must come first because the collision test uses the dummy's box at its new
        // spot; the height test keeps the whole body inside the level's vertical bounds.
        if (at.f_82480_ < level.m_141937_() || at.f_82480_ + dummy.m_20206_() > level.m_151558_()
                || !level.m_45786_(dummy)) {
            source.m_81352_(Component.m_237113_("The dummy needs clear space three blocks in front of you."));
            return 0;
        }
        dummy.configure(mode, owner == null ? null : owner.m_20148_(),
                power < 0 ? (owner == null ? 1_000.0D : Math.max(1.0D, SensePowerResolver.released(owner))) : power);
        // If the level refuses the entity, the command fails without a message.
        if (!level.m_7967_(dummy)) return 0;
        source.m_288197_(() -> Component.m_237113_(dummy.m_7755_().getString()
                + " spawned. Remove with /noea dummy remove " + dummy.m_20148_()), false);
        return 1;
    }

    private static int apply(CommandSourceStack source, Collection<? extends Entity> targets, String action, double power) {
        int count = 0;
        for (Entity entity : targets) {
            // Entities other than dummies that the selector matched are skipped and not counted.
            if (!(entity instanceof TrainingDummyEntity dummy)) continue;
            switch (action) {
                case "remove" -> dummy.removeByCommand();
                case "power" -> dummy.power(power);
                case "pulse" -> dummy.pulse();
            }
            ++count;
        }
        // Copied to a final local because the lambda cannot capture the mutable count.
        int changed = count;
        source.m_288197_(() -> Component.m_237113_("Training dummies: " + changed + " (" + action + ")"), false);
        return count;
    }

    private TrainingDummyCommands() {}
}
