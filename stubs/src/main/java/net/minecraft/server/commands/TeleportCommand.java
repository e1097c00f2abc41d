// Stand-in for Minecraft's /tp: /tp <location>, /tp <destination>, /tp <targets> <location> [yaw pitch] and /tp <targets> <destination>; Forge's teleport event comes first for each target
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.FloatArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.RelativeMovement;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTeleportEvent;

public final class TeleportCommand {
    /** register */
    public static void m_139008_(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Rotation is two plain floats here, where the game takes one rotation argument and also
        // offers facing forms.
        for (String name : List.of("teleport", "tp")) {
            dispatcher.register(Commands.m_82127_(name).requires(source -> source.m_6761_(2))
                    .then(Commands.m_82129_("location", Vec3Argument.m_120841_())
                            .executes(context -> teleport(context.getSource(), List.of(context.getSource().m_81374_()),
                                    context.getSource().m_81372_(), Vec3Argument.m_120844_(context, "location"), null)))
                    .then(Commands.m_82129_("destination", EntityArgument.m_91449_())
                            .executes(context -> toEntity(context.getSource(), List.of(context.getSource().m_81374_()),
                                    EntityArgument.m_91452_(context, "destination"))))
                    .then(Commands.m_82129_("targets", EntityArgument.m_91460_())
                            .then(Commands.m_82129_("location", Vec3Argument.m_120841_())
                                    .executes(context -> teleport(context.getSource(), EntityArgument.m_91461_(context, "targets"),
                                            context.getSource().m_81372_(), Vec3Argument.m_120844_(context, "location"), null))
                                    .then(Commands.m_82129_("yaw", FloatArgumentType.floatArg()).then(Commands.m_82129_("pitch", FloatArgumentType.floatArg(-90.0F, 90.0F))
                                            .executes(context -> teleport(context.getSource(), EntityArgument.m_91461_(context, "targets"),
                                                    context.getSource().m_81372_(), Vec3Argument.m_120844_(context, "location"),
                                                    new Vec2(FloatArgumentType.getFloat(context, "pitch"), FloatArgumentType.getFloat(context, "yaw")))))))
                            .then(Commands.m_82129_("destination", EntityArgument.m_91449_())
                                    .executes(context -> toEntity(context.getSource(), EntityArgument.m_91461_(context, "targets"),
                                            EntityArgument.m_91452_(context, "destination"))))));
        }
    }

    private static int toEntity(CommandSourceStack source, Collection<? extends Entity> targets, Entity destination) throws CommandSyntaxException {
        // Targets keep their own rotation here; the game gives them the destination's rotation.
        int moved = move(targets, (ServerLevel) destination.m_9236_(), destination.m_20182_(), null);
        source.m_288197_(() -> Component.m_237113_("Teleported " + describe(targets) + " to " + destination.m_5446_().getString()), true);
        return moved;
    }

    /** A rotation, when given, is x pitch and y yaw. */
    private static int teleport(CommandSourceStack source, Collection<? extends Entity> targets, ServerLevel level, Vec3 pos, Vec2 rotation) {
        int moved = move(targets, level, pos, rotation);
        source.m_288197_(() -> Component.m_237113_(String.format(java.util.Locale.ROOT, "Teleported %s to %f, %f, %f",
                describe(targets), pos.f_82479_, pos.f_82480_, pos.f_82481_)), true);
        return moved;
    }

    /**
     * No bounds check on the position is made here before moving, as the game makes one.
     */
    private static int move(Collection<? extends Entity> targets, ServerLevel level, Vec3 pos, Vec2 rotation) {
        int moved = 0;
        for (Entity target : targets) {
            EntityTeleportEvent.TeleportCommand event = new EntityTeleportEvent.TeleportCommand(target, pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // Targets whose event is cancelled are left out of the returned count, where the game
            // returns the number of targets.
            if (MinecraftForge.EVENT_BUS.post(event)) continue;
            target.m_264318_(level, event.getTargetX(), event.getTargetY(), event.getTargetZ(), EnumSet.noneOf(RelativeMovement.class),
                    rotation == null ? target.m_146908_() : rotation.f_82471_, rotation == null ? target.m_146909_() : rotation.f_82470_);
            moved++;
        }
        return moved;
    }

    private static String describe(Collection<? extends Entity> targets) {
        return targets.size() == 1 ? targets.iterator().next().m_5446_().getString() : targets.size() + " entities";
    }

    private TeleportCommand() {
    }
}
