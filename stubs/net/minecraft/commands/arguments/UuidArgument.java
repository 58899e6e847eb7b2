// Stand-in for Minecraft's UuidArgument (not the real class): a UUID in its hyphenated hex form.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Declares no examples, so brigadier's empty default applies; Minecraft's UuidArgument lists a
 * sample UUID.
 */
public class UuidArgument implements ArgumentType<UUID> {
    /**
     * Fixed English text here, where Minecraft uses a translatable message.
     */
    public static final SimpleCommandExceptionType ERROR_INVALID_UUID = new SimpleCommandExceptionType(new LiteralMessage("Invalid UUID"));
    private static final Pattern ALLOWED = Pattern.compile("^([-A-Fa-f0-9]+)");

    public static UuidArgument m_113850_() {
        return new UuidArgument();
    }

    public static UUID m_113853_(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        Matcher matcher = ALLOWED.matcher(reader.getRemaining());
        if (matcher.find()) {
            String text = matcher.group(1);
            try {
                UUID id = UUID.fromString(text);
                reader.setCursor(reader.getCursor() + text.length());
                return id;
            } catch (IllegalArgumentException invalid) {
                // reported below
            }
        }
        throw ERROR_INVALID_UUID.createWithContext(reader);
    }
}
