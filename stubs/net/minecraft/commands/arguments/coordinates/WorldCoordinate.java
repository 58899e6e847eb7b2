// Stand-in for Minecraft's WorldCoordinate (not the real class): one axis, absolute or relative (~).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

/**
 * Lacks the whole-number parser and the equality checks that Minecraft's WorldCoordinate has.
 */
public class WorldCoordinate {
    /**
     * Fixed English text here; Minecraft's message is translatable.
     */
    public static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE = new SimpleCommandExceptionType(new LiteralMessage("Expected a decimal"));

    private final boolean relative;
    private final double value;

    public WorldCoordinate(boolean relative, double value) {
        this.relative = relative;
        this.value = value;
    }

    public double m_120867_(double origin) {
        return relative ? value + origin : value;
    }

    /** Reads "~", "~n" or "n"; an absolute whole number is moved to the block's centre when centerCorrect is set. */
    public static WorldCoordinate m_120871_(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') {
            throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        }
        if (!reader.canRead()) throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        boolean relative = reader.peek() == '~';
        if (relative) reader.skip();
        int start = reader.getCursor();
        double value = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0D;
        String text = reader.getString().substring(start, reader.getCursor());
        if (relative && text.isEmpty()) return new WorldCoordinate(true, 0.0D);
        if (!relative && !text.contains(".") && centerCorrect) value += 0.5D;
        return new WorldCoordinate(relative, value);
    }
}
