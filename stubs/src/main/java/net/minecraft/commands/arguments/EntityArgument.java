// Stand-in for Minecraft's EntityArgument: parses a target selector, a player name or a UUID and resolves it to entities or players
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * Builds brigadier entity arguments from the single and playersOnly flags, parses typed text into
 * an EntitySelector, and its static getters resolve that selector and throw when nothing is found,
 * or when more than one is found where one is needed; unlike Minecraft, it reads only the type,
 * name, limit, distance and sort options.
 */
public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final SimpleCommandExceptionType ERROR_NOT_SINGLE_ENTITY =
            new SimpleCommandExceptionType(new LiteralMessage("Only one entity is allowed, but the provided selector allows more than one"));
    private static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("Only one player is allowed, but the provided selector allows more than one"));
    private static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED =
            new SimpleCommandExceptionType(new LiteralMessage("Only players may be affected by this command, but the provided selector includes entities"));
    private static final SimpleCommandExceptionType NO_ENTITIES_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No entity was found"));
    private static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(new LiteralMessage("No player was found"));
    private static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR =
            new SimpleCommandExceptionType(new LiteralMessage("Unknown selector type"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION =
            new DynamicCommandExceptionType(option -> new LiteralMessage("Unknown option '" + option + "'"));
    private static final SimpleCommandExceptionType ERROR_EXPECTED_END_OF_OPTIONS =
            new SimpleCommandExceptionType(new LiteralMessage("Expected end of options"));

    private final boolean single;
    private final boolean playersOnly;

    protected EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    /** entities */
    public static EntityArgument m_91460_() {
        return new EntityArgument(false, false);
    }

    /** entity */
    public static EntityArgument m_91449_() {
        return new EntityArgument(true, false);
    }

    /** getEntity: exactly one */
    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        List<? extends Entity> entities = context.getArgument(name, EntitySelector.class).m_121160_(context.getSource());
        if (entities.isEmpty()) {
            throw NO_ENTITIES_FOUND.create();
        }
        if (entities.size() > 1) {
            throw ERROR_NOT_SINGLE_ENTITY.create();
        }
        return entities.get(0);
    }

    /** player */
    public static EntityArgument m_91466_() {
        return new EntityArgument(true, true);
    }

    /** players */
    public static EntityArgument m_91470_() {
        return new EntityArgument(false, true);
    }

    public static EntityArgument players() {
        return m_91470_();
    }

    /** getEntities: at least one */
    public static Collection<? extends Entity> m_91461_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<? extends Entity> entities = context.getArgument(name, EntitySelector.class).m_121160_(context.getSource());
        if (entities.isEmpty()) {
            throw NO_ENTITIES_FOUND.create();
        }
        return entities;
    }

    /** getPlayer: exactly one */
    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
        if (players.size() != 1) {
            throw NO_PLAYERS_FOUND.create();
        }
        return players.get(0);
    }

    /** getPlayers: at least one */
    public static Collection<ServerPlayer> m_91477_(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).m_121166_(context.getSource());
        if (players.isEmpty()) {
            throw NO_PLAYERS_FOUND.create();
        }
        return players;
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return m_91477_(context, name);
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector;
        boolean many;
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) {
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            }
            char kind = reader.read();
            if ("spare".indexOf(kind) < 0 || reader.canRead() && reader.peek() != ' ' && reader.peek() != '[') {
                reader.setCursor(start);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            }
            EntitySelector.Options options = new EntitySelector.Options();
            if (reader.canRead() && reader.peek() == '[') {
                readOptions(reader, options);
            }
            many = (kind == 'a' || kind == 'e') && (options.limit == null || options.limit > 1);
            boolean entitiesOnlyKind = kind == 'e';
            // Any @e is refused for a player argument here, while Minecraft lets @e through when a
            // type=player option narrows it to players.
            if (entitiesOnlyKind && playersOnly) {
                reader.setCursor(start);
                throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
            }
            selector = new EntitySelector(String.valueOf(kind), null, null, playersOnly || kind != 'e' && kind != 's', options);
        } else {
            // A name or UUID runs to the next space, with no quotes and no length or empty check,
            // where Minecraft reads a possibly quoted string and rejects an empty name or one over
            // 16 characters.
            while (reader.canRead() && reader.peek() != ' ') {
                reader.skip();
            }
            String text = reader.getString().substring(start, reader.getCursor());
            UUID uuid = null;
            try {
                uuid = UUID.fromString(text);
            } catch (IllegalArgumentException notUuid) {
                // A player name.
            }
            many = false;
            selector = uuid != null ? new EntitySelector(null, null, uuid, playersOnly)
                    : new EntitySelector(null, text, null, true);
        }
        if (single && many) {
            reader.setCursor(start);
            throw (playersOnly ? ERROR_NOT_SINGLE_PLAYER : ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        return selector;
    }

    /** Reads [option=value,...]: type=[!]id, name=[!]text, limit=N, distance=N, N.., ..N or N..M, sort=nearest|furthest|random|arbitrary. */
    private static void readOptions(StringReader reader, EntitySelector.Options options) throws CommandSyntaxException {
        reader.skip();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            String option = reader.readUnquotedString();
            reader.skipWhitespace();
            reader.expect('=');
            reader.skipWhitespace();
            boolean inverted = reader.canRead() && reader.peek() == '!';
            if (inverted) reader.skip();
            switch (option) {
                // A later type= or name= replaces an earlier one, whereas Minecraft can apply
                // several negated ones together.
                case "type" -> {
                    options.type = new ResourceLocationArgument().parse(reader);
                    options.typeInverted = inverted;
                }
                case "name" -> {
                    options.name = reader.readString();
                    options.nameInverted = inverted;
                }
                // Any integer is taken as the limit, while Minecraft rejects a limit below 1.
                case "limit" -> options.limit = reader.readInt();
                case "distance" -> {
                    String range = readRange(reader);
                    int dots = range.indexOf("..");
                    if (dots < 0) {
                        options.minDistance = Double.parseDouble(range);
                        options.maxDistance = options.minDistance;
                    } else {
                        if (dots > 0) options.minDistance = Double.parseDouble(range.substring(0, dots));
                        if (dots + 2 < range.length()) options.maxDistance = Double.parseDouble(range.substring(dots + 2));
                    }
                }
                // Any word is kept, and sortAndLimit leaves an unknown one in found order, while
                // Minecraft rejects unknown sort types.
                case "sort" -> options.sort = reader.readUnquotedString();
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                }
            }
            reader.skipWhitespace();
            if (reader.canRead() && reader.peek() == ',') {
                reader.skip();
                reader.skipWhitespace();
            } else if (!reader.canRead() || reader.peek() != ']') {
                throw ERROR_EXPECTED_END_OF_OPTIONS.createWithContext(reader);
            }
        }
        reader.expect(']');
    }

    private static String readRange(StringReader reader) {
        int start = reader.getCursor();
        while (reader.canRead() && (Character.isDigit(reader.peek()) || reader.peek() == '.' || reader.peek() == '-')) {
            reader.skip();
        }
        return reader.getString().substring(start, reader.getCursor());
    }
}
