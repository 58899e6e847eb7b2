// Stand-in for Minecraft's EntityArgument (not the real class): a target given as name, UUID or selector (@p @a @r @s @e, limit/distance/sort).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_SELECTOR =
            new DynamicCommandExceptionType(type -> new LiteralMessage("Unknown selector type '" + type + "'"));
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_OPTION =
            new DynamicCommandExceptionType(option -> new LiteralMessage("Unknown option '" + option + "'"));
    private static final SimpleCommandExceptionType ERROR_INVALID_NAME_OR_UUID =
            new SimpleCommandExceptionType(new LiteralMessage("Invalid name or UUID"));
    private static final SimpleCommandExceptionType ERROR_EXPECTED_END =
            new SimpleCommandExceptionType(new LiteralMessage("Expected end of options"));

    private final boolean single;
    private final boolean playersOnly;

    private EntityArgument(boolean single, boolean playersOnly) {
        this.single = single;
        this.playersOnly = playersOnly;
    }

    public static EntityArgument m_91449_() {
        return new EntityArgument(true, false);
    }

    public static EntityArgument m_91466_() {
        return new EntityArgument(true, true);
    }

    public static Entity m_91452_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121139_(context.getSource());
    }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> context, String name) throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).m_121163_(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        EntitySelector selector = reader.canRead() && reader.peek() == '@' ? parseSelector(reader) : parseNameOrUuid(reader);
        if (selector.m_175119_() > 1 && single) {
            reader.setCursor(start);
            throw (playersOnly ? EntitySelector.ERROR_NOT_SINGLE_PLAYER : EntitySelector.ERROR_NOT_SINGLE_ENTITY).createWithContext(reader);
        }
        if (selector.m_121138_() && playersOnly && isEntitySelector(reader.getString().substring(start))) {
            reader.setCursor(start);
            throw EntitySelector.ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
        }
        return selector;
    }

    private static boolean isEntitySelector(String text) {
        return text.startsWith("@e");
    }

    private static EntitySelector parseNameOrUuid(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readString();
        try {
            UUID id = UUID.fromString(text);
            return new EntitySelector(1, true, false, false, null, id, EntitySelector.Order.ARBITRARY, -1);
        } catch (IllegalArgumentException notUuid) {
            if (text.isEmpty() || text.length() > 16) {
                reader.setCursor(start);
                throw ERROR_INVALID_NAME_OR_UUID.createWithContext(reader);
            }
            return new EntitySelector(1, false, false, false, text, null, EntitySelector.Order.ARBITRARY, -1);
        }
    }

    private static EntitySelector parseSelector(StringReader reader) throws CommandSyntaxException {
        reader.skip();
        // A lone @ reports an unknown selector here; Minecraft reports a missing selector type.
        if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, "");
        int typeAt = reader.getCursor();
        char type = reader.read();
        int limit;
        boolean entities;
        boolean self = false;
        EntitySelector.Order order;
        switch (type) {
            case 'p' -> { limit = 1; entities = false; order = EntitySelector.Order.NEAREST; }
            case 'r' -> { limit = 1; entities = false; order = EntitySelector.Order.RANDOM; }
            case 'a' -> { limit = Integer.MAX_VALUE; entities = false; order = EntitySelector.Order.ARBITRARY; }
            case 'e' -> { limit = Integer.MAX_VALUE; entities = true; order = EntitySelector.Order.ARBITRARY; }
            case 's' -> { limit = 1; entities = true; self = true; order = EntitySelector.Order.ARBITRARY; }
            default -> {
                reader.setCursor(typeAt);
                throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader, "@" + type);
            }
        }
        double distance = -1;
        if (reader.canRead() && reader.peek() == '[') {
            reader.skip();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                int optionAt = reader.getCursor();
                String option = reader.readString();
                reader.skipWhitespace();
                reader.expect('=');
                reader.skipWhitespace();
                // Only limit, distance and sort are known here; Minecraft also accepts options
                // such as type, name, tag, x, y, z, level and scores.
                switch (option) {
                    // A limit below 1 becomes 1 here; Minecraft rejects it with an error.
                    case "limit" -> limit = Math.max(1, reader.readInt());
                    case "distance" -> {
                        // Reads one number as a maximum, skipping a leading ..; Minecraft reads a
                        // min..max range, where a bare number means exactly that distance.
                        if (reader.canRead(2) && reader.peek() == '.' && reader.peek(1) == '.') reader.setCursor(reader.getCursor() + 2);
                        distance = reader.readDouble();
                    }
                    case "sort" -> {
                        int sortAt = reader.getCursor();
                        String sort = reader.readUnquotedString().toUpperCase(Locale.ROOT);
                        try {
                            order = EntitySelector.Order.valueOf(sort);
                        } catch (IllegalArgumentException unknown) {
                            reader.setCursor(sortAt);
                            throw ERROR_UNKNOWN_OPTION.createWithContext(reader, "sort=" + sort.toLowerCase(Locale.ROOT));
                        }
                    }
                    default -> {
                        reader.setCursor(optionAt);
                        throw ERROR_UNKNOWN_OPTION.createWithContext(reader, option);
                    }
                }
                reader.skipWhitespace();
                if (reader.canRead() && reader.peek() == ',') {
                    reader.skip();
                    reader.skipWhitespace();
                } else if (!reader.canRead() || reader.peek() != ']') {
                    throw ERROR_EXPECTED_END.createWithContext(reader);
                }
            }
            reader.expect(']');
        }
        return new EntitySelector(limit, entities, self, true, null, null, order, distance);
    }
}
