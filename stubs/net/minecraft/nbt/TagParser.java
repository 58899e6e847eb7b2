// Stand-in for Minecraft's TagParser (not the real class): reads SNBT text ({key:value,...}, [..], [I;..], typed numbers, strings).
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser {
    /**
     * Errors carry fixed English text as a LiteralMessage. The game's TagParser builds them from
     * translation keys and names tag types such as TAG_Int, where this parser prints numeric type
     * ids.
     */
    private static final SimpleCommandExceptionType ERROR_TRAILING_DATA = error("Unexpected trailing data");
    private static final SimpleCommandExceptionType ERROR_EXPECTED_KEY = error("Expected key");
    private static final SimpleCommandExceptionType ERROR_EXPECTED_VALUE = error("Expected value");
    private static final DynamicCommandExceptionType ERROR_INVALID_ARRAY =
            new DynamicCommandExceptionType(type -> new LiteralMessage("Invalid array type '" + type + "'"));
    private static final DynamicCommandExceptionType ERROR_MIXED =
            new DynamicCommandExceptionType(what -> new LiteralMessage("Can't insert " + what));
    private static final Pattern DOUBLE_NO_SUFFIX = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");

    private final StringReader reader;

    private TagParser(StringReader reader) {
        this.reader = reader;
    }

    private static SimpleCommandExceptionType error(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    /** Parses a whole string that must hold exactly one compound. */
    public static CompoundTag m_129359_(String text) throws CommandSyntaxException {
        TagParser parser = new TagParser(new StringReader(text));
        CompoundTag tag = parser.readStruct();
        parser.reader.skipWhitespace();
        if (parser.reader.canRead()) throw ERROR_TRAILING_DATA.createWithContext(parser.reader);
        return tag;
    }

    private CompoundTag readStruct() throws CommandSyntaxException {
        reader.skipWhitespace();
        expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = reader.readString();
            if (key.isEmpty()) {
                reader.setCursor(start);
                throw ERROR_EXPECTED_KEY.createWithContext(reader);
            }
            expect(':');
            tag.m_128365_(key, readValue());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_KEY.createWithContext(reader);
        }
        expect('}');
        return tag;
    }

    private Tag readValue() throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        char next = reader.peek();
        if (next == '{') return readStruct();
        if (next == '[') return readListOrArray();
        int start = reader.getCursor();
        if (StringReader.isQuotedStringStart(next)) return StringTag.m_129297_(reader.readQuotedString());
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            reader.setCursor(start);
            throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        return typed(text);
    }

    private static Tag typed(String text) {
        try {
            if (FLOAT.matcher(text).matches()) return new FloatTag(Float.parseFloat(text.substring(0, text.length() - 1)));
            if (BYTE.matcher(text).matches()) return new ByteTag(Byte.parseByte(text.substring(0, text.length() - 1)));
            if (LONG.matcher(text).matches()) return new LongTag(Long.parseLong(text.substring(0, text.length() - 1)));
            if (SHORT.matcher(text).matches()) return new ShortTag(Short.parseShort(text.substring(0, text.length() - 1)));
            if (INT.matcher(text).matches()) return new IntTag(Integer.parseInt(text));
            if (DOUBLE.matcher(text).matches()) return new DoubleTag(Double.parseDouble(text.substring(0, text.length() - 1)));
            if (DOUBLE_NO_SUFFIX.matcher(text).matches()) return new DoubleTag(Double.parseDouble(text));
            if (text.equalsIgnoreCase("true")) return new ByteTag((byte) 1);
            if (text.equalsIgnoreCase("false")) return new ByteTag((byte) 0);
        } catch (NumberFormatException ignored) {
            // out of range: kept as text, as the game does
        }
        return StringTag.m_129297_(text);
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        if (reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';') {
            return readArray();
        }
        expect('[');
        reader.skipWhitespace();
        ListTag list = new ListTag();
        while (reader.canRead() && reader.peek() != ']') {
            int start = reader.getCursor();
            Tag value = readValue();
            if (!list.isEmpty() && list.m_7264_() != value.m_7060_()) {
                reader.setCursor(start);
                throw ERROR_MIXED.createWithContext(reader, "a tag of type " + value.m_7060_() + " into a list of type " + list.m_7264_());
            }
            list.add(value);
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        expect(']');
        return list;
    }

    private Tag readArray() throws CommandSyntaxException {
        expect('[');
        int start = reader.getCursor();
        char type = reader.read();
        reader.read();
        reader.skipWhitespace();
        if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        if (type != 'B' && type != 'I') {
            reader.setCursor(start);
            throw ERROR_INVALID_ARRAY.createWithContext(reader, String.valueOf(type));
        }
        List<Number> values = new ArrayList<>();
        while (reader.peek() != ']') {
            int at = reader.getCursor();
            Tag value = readValue();
            boolean fits = type == 'B' ? value instanceof ByteTag : value instanceof ByteTag || value instanceof ShortTag || value instanceof IntTag;
            if (!fits) {
                reader.setCursor(at);
                throw ERROR_MIXED.createWithContext(reader, value + " into an array of type " + type);
            }
            values.add(((NumericTag) value).m_8103_());
            if (!hasElementSeparator()) break;
            if (!reader.canRead()) throw ERROR_EXPECTED_VALUE.createWithContext(reader);
        }
        expect(']');
        if (type == 'B') {
            byte[] bytes = new byte[values.size()];
            for (int i = 0; i < bytes.length; i++) bytes[i] = values.get(i).byteValue();
            return new ByteArrayTag(bytes);
        }
        int[] ints = new int[values.size()];
        for (int i = 0; i < ints.length; i++) ints[i] = values.get(i).intValue();
        return new IntArrayTag(ints);
    }

    private boolean hasElementSeparator() {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private void expect(char c) throws CommandSyntaxException {
        reader.skipWhitespace();
        reader.expect(c);
    }
}
