// Stand-in for Minecraft's EntitySelector: a parsed target (@s, @p, @a, @e, @r, a player name or a UUID, with type=, name=, limit=, distance= and sort= options) resolved against the server
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Holds one parsed target and resolves it: m_121160_ checks permission for @ selectors, then picks
 * the source entity, every entity in all levels, or the online players, filters them through the
 * options, and sorts and limits them, while m_121166_ keeps only the players of that result.
 */
public class EntitySelector {
    private static final SimpleCommandExceptionType ERROR_NO_PERMISSION =
            new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));

    private final String kind;
    private final String name;
    private final UUID uuid;
    private final boolean playersOnly;
    private final Options options;

    /** The options in brackets after @p, @a, @e or @r; null fields are not given. */
    public static final class Options {
        public ResourceLocation type;
        public boolean typeInverted;
        public String name;
        public boolean nameInverted;
        public Integer limit;
        public Double minDistance;
        public Double maxDistance;
        public String sort;
    }

    public EntitySelector(String kind, String name, UUID uuid, boolean playersOnly) {
        this(kind, name, uuid, playersOnly, new Options());
    }

    public EntitySelector(String kind, String name, UUID uuid, boolean playersOnly, Options options) {
        this.kind = kind;
        this.name = name;
        this.uuid = uuid;
        this.playersOnly = playersOnly;
        this.options = options;
    }

    /** findEntities */
    public List<? extends Entity> m_121160_(CommandSourceStack source) throws CommandSyntaxException {
        if (kind != null && !source.m_6761_(2)) {
            throw ERROR_NO_PERMISSION.create();
        }
        List<Entity> result = new ArrayList<>();
        if ("s".equals(kind)) {
            Entity self = source.m_81373_();
            if (self != null && (!playersOnly || self instanceof ServerPlayer) && matches(self, source.m_81371_())) {
                result.add(self);
            }
            return result;
        }
        if ("e".equals(kind) || uuid != null) {
            for (ServerLevel level : source.m_81377_().m_129785_()) {
                // Distances only mean something in the source's own level.
                if (uuid == null && (options.minDistance != null || options.maxDistance != null) && level != source.m_81372_()) continue;
                for (Entity entity : level.m_8583_()) {
                    if ((uuid == null || uuid.equals(entity.m_20148_())) && !entity.m_213877_() && matches(entity, source.m_81371_())) {
                        result.add(entity);
                    }
                }
            }
            return sortAndLimit(result, source.m_81371_(), "arbitrary", Integer.MAX_VALUE);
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
        // Players are filtered by distance here without regard to level, unlike the entity branch
        // above and unlike Minecraft, which takes only players in the source's level when a
        // distance is given.
        for (ServerPlayer player : players) {
            if (matches(player, source.m_81371_())) result.add(player);
        }
        if ("p".equals(kind)) return sortAndLimit(result, source.m_81371_(), "nearest", 1);
        if ("r".equals(kind)) return sortAndLimit(result, source.m_81371_(), "random", 1);
        return sortAndLimit(result, source.m_81371_(), "arbitrary", Integer.MAX_VALUE);
    }

    private boolean matches(Entity entity, Vec3 origin) {
        if (options.type != null) {
            if (options.type.equals(typeId(entity)) == options.typeInverted) return false;
        }
        if (options.name != null && options.name.equals(entity.m_7755_().getString()) == options.nameInverted) return false;
        double distance = Math.sqrt(entity.m_20182_().m_82557_(origin));
        if (options.minDistance != null && distance < options.minDistance) return false;
        return options.maxDistance == null || distance <= options.maxDistance;
    }

    /** The entity's type id: its key in the registry, or the id it was built with (the player's type is in no registry here). */
    public static ResourceLocation typeId(Entity entity) {
        ResourceLocation key = BuiltInRegistries.f_256780_.m_7981_(entity.m_6095_());
        return key != null ? key : ResourceLocation.m_135820_(String.valueOf(entity.m_6095_()));
    }

    private List<Entity> sortAndLimit(List<Entity> found, Vec3 origin, String defaultSort, int defaultLimit) {
        String sort = options.sort != null ? options.sort : defaultSort;
        Comparator<Entity> byDistance = Comparator.comparingDouble(entity -> entity.m_20182_().m_82557_(origin));
        switch (sort) {
            case "nearest" -> found.sort(byDistance);
            case "furthest" -> found.sort(byDistance.reversed());
            case "random" -> Collections.shuffle(found, new Random());
            default -> {
            }
        }
        int limit = options.limit != null ? options.limit : defaultLimit;
        return found.size() > limit ? new ArrayList<>(found.subList(0, limit)) : found;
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
