// Stand-in for Minecraft's EntitySelector: a parsed target (@s, @p, @a, @e, @r, a player name or a UUID) resolved against the server
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private static final SimpleCommandExceptionType ERROR_NO_PERMISSION =
            new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));

    private final String kind;
    private final String name;
    private final UUID uuid;
    private final boolean playersOnly;

    public EntitySelector(String kind, String name, UUID uuid, boolean playersOnly) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
        this.playersOnly = playersOnly;
    }

    /** findEntities */
    public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException {
        if (kind != null && !source.m_6761_(2)) {
            throw ERROR_NO_PERMISSION.create();
        }
        List<Entity> result = new ArrayList<>();
        if ("s".equals(kind)) {
            Entity self = source.m_81373_();
            if (self != null && (!playersOnly || self instanceof ServerPlayer)) {
                result.add(self);
            }
            return result;
        }
        if ("e".equals(kind) || uuid != null) {
            for (ServerLevel level : source.m_81377_().m_129785_()) {
                for (Entity entity : level.m_8583_()) {
                    if (uuid == null || uuid.equals(entity.m_20148_())) {
                        result.add(entity);
                    }
                }
            }
            return result;
        }
        List<ServerPlayer> players = new ArrayList<>(source.m_81377_().m_6846_().m_11314_());
        if (name != null) {
            for (ServerPlayer player : players) {
                if (player.m_7755_().getString().equalsIgnoreCase(name)) {
                    result.add(player);
                }
            }
            return result;
        }
        if ("p".equals(kind)) {
            players.sort(Comparator.comparingDouble(player -> player.m_20182_().m_82557_(source.m_81371_())));
            if (!players.isEmpty()) {
                result.add(players.get(0));
            }
            return result;
        }
        if ("r".equals(kind)) {
            if (!players.isEmpty()) {
                result.add(players.get(new java.util.Random().nextInt(players.size())));
            }
            return result;
        }
        result.addAll(players);
        return result;
    }

    /** findPlayers */
    public List<ServerPlayer> m_121166_(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : m_121160_(source)) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }
}
