// Stand-in for Minecraft's /summon: /summon <entity> [pos] creates the entity in the source's level, readied as a spawn by command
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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.phys.Vec3;

public final class SummonCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_ENTITY =
            new DynamicCommandExceptionType(id -> new LiteralMessage("Can't find element '" + id + "' in registry 'minecraft:entity_type'"));
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(new LiteralMessage("Unable to summon entity"));
    private static final SimpleCommandExceptionType INVALID_POSITION = new SimpleCommandExceptionType(new LiteralMessage("Invalid position for summon"));

    /** register */
    public static void m_138814_(CommandDispatcher<CommandSourceStack> dispatcher) {
        // No entity data argument can follow the position, as it can in the game, so a mob always
        // goes through the spawn step below.
        dispatcher.register(Commands.m_82127_("summon").requires(source -> source.m_6761_(2))
                .then(Commands.m_82129_("entity", ResourceLocationArgument.m_106984_())
                        .executes(context -> summon(context.getSource(), ResourceLocationArgument.m_107011_(context, "entity"),
                                context.getSource().m_81371_()))
                        .then(Commands.m_82129_("pos", Vec3Argument.m_120841_())
                                .executes(context -> summon(context.getSource(), ResourceLocationArgument.m_107011_(context, "entity"),
                                        Vec3Argument.m_120844_(context, "pos"))))));
    }

    private static int summon(CommandSourceStack source, ResourceLocation id, Vec3 pos) throws CommandSyntaxException {
        EntityType<?> type = BuiltInRegistries.f_256780_.m_7745_(id);
        if (type == null || !id.equals(BuiltInRegistries.f_256780_.m_7981_(type))) throw ERROR_UNKNOWN_ENTITY.create(id);
        ServerLevel level = source.m_81372_();
        BlockPos block = BlockPos.m_274446_(pos);
        if (!level.m_46739_(block)) throw INVALID_POSITION.create();
        Entity entity = type.m_20615_(level);
        if (entity == null) throw ERROR_FAILED.create();
        entity.m_7678_(pos.f_82479_, pos.f_82480_, pos.f_82481_, entity.m_146908_(), entity.m_146909_());
        if (entity instanceof Mob mob) mob.m_6518_(level, level.m_6436_(entity.m_20183_()), MobSpawnType.COMMAND, null, null);
        // A failed add is reported as a plain failure here; the game reports duplicate UUIDs in
        // this case.
        if (!level.m_7967_(entity)) throw ERROR_FAILED.create();
        source.m_288197_(() -> Component.m_237113_("Summoned new " + entity.m_5446_().getString()), true);
        return 1;
    }

    private SummonCommand() {
    }
}
