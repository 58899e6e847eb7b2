// Stand-in for Minecraft's Component (not the real interface): styled text made of contents and sibling components.
package net.minecraft.network.chat;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.util.FormattedCharSequence;

public interface Component extends Message {
    Style m_7383_();

    ComponentContents m_214077_();

    List<Component> m_7360_();

    /** The whole text: the contents, then every sibling, with translations resolved. */
    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(m_214077_().text());
        for (Component sibling : m_7360_()) out.append(sibling.getString());
        return out.toString();
    }

    default FormattedCharSequence m_7532_() {
        String text = getString();
        Style style = m_7383_();
        // Every code point gets the root component's style, so sibling styles are lost, unlike
        // Minecraft, where the visual order text keeps each part's own style.
        return sink -> {
            int index = 0;
            for (int i = 0; i < text.length(); ) {
                int codePoint = text.codePointAt(i);
                if (!sink.accept(index++, style, codePoint)) return false;
                i += Character.charCount(codePoint);
            }
            return true;
        };
    }

    static MutableComponent m_237113_(String text) {
        return MutableComponent.m_237204_(new LiteralContents(text));
    }

    static MutableComponent m_237115_(String key) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent m_237110_(String key, Object... args) {
        return MutableComponent.m_237204_(new TranslatableContents(key, null, args));
    }

    static MutableComponent m_237119_() {
        return MutableComponent.m_237204_(new LiteralContents(""));
    }

    /** JSON form of components, as stored in item and entity names. */
    class Serializer {
        private Serializer() {
        }

        public static String m_130703_(Component component) {
            return toJsonTree(component).toString();
        }

        public static MutableComponent m_130701_(String json) {
            if (json == null) return null;
            return fromJsonTree(JsonParser.parseString(json));
        }

        private static JsonElement toJsonTree(Component component) {
            // Writes only text or a translation with its arguments, the colour, the five flags and
            // extra; unlike Minecraft's serializer, it does not write a translation's fallback,
            // though the reader here takes one, and it handles no click, hover, insertion or font.
            JsonObject json = new JsonObject();
            if (component.m_214077_() instanceof TranslatableContents translatable) {
                json.addProperty("translate", translatable.m_237508_());
                if (translatable.m_237523_().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : translatable.m_237523_()) {
                        with.add(arg instanceof Component c ? toJsonTree(c) : new JsonPrimitive(String.valueOf(arg)));
                    }
                    json.add("with", with);
                }
            } else {
                json.addProperty("text", component.m_214077_().text());
            }
            Style style = component.m_7383_();
            if (style.m_131135_() != null) json.addProperty("color", style.m_131135_().m_131274_());
            if (style.boldFlag() != null) json.addProperty("bold", style.boldFlag());
            if (style.italicFlag() != null) json.addProperty("italic", style.italicFlag());
            if (style.underlinedFlag() != null) json.addProperty("underlined", style.underlinedFlag());
            if (style.strikethroughFlag() != null) json.addProperty("strikethrough", style.strikethroughFlag());
            if (style.obfuscatedFlag() != null) json.addProperty("obfuscated", style.obfuscatedFlag());
            if (!component.m_7360_().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (Component sibling : component.m_7360_()) extra.add(toJsonTree(sibling));
                json.add("extra", extra);
            }
            return json;
        }

        private static MutableComponent fromJsonTree(JsonElement json) {
            if (json.isJsonPrimitive()) return m_237113_(json.getAsString());
            if (json.isJsonArray()) {
                MutableComponent result = null;
                for (JsonElement element : json.getAsJsonArray()) {
                    MutableComponent part = fromJsonTree(element);
                    if (result == null) result = part;
                    else result.m_7220_(part);
                }
                // This stub throws IllegalArgumentException for an empty array or an unknown
                // shape, where Minecraft's serializer throws JsonParseException.
                if (result == null) throw new IllegalArgumentException("Empty component array");
                return result;
            }
            if (!json.isJsonObject()) throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
            JsonObject object = json.getAsJsonObject();
            MutableComponent result;
            if (object.has("text")) {
                result = m_237113_(object.get("text").getAsString());
            } else if (object.has("translate")) {
                String key = object.get("translate").getAsString();
                String fallback = object.has("fallback") ? object.get("fallback").getAsString() : null;
                Object[] args = new Object[0];
                if (object.has("with")) {
                    JsonArray with = object.getAsJsonArray("with");
                    args = new Object[with.size()];
                    for (int i = 0; i < args.length; i++) {
                        JsonElement arg = with.get(i);
                        args[i] = arg.isJsonPrimitive() ? arg.getAsString() : fromJsonTree(arg);
                    }
                }
                result = MutableComponent.m_237204_(new TranslatableContents(key, fallback, args));
            } else {
                throw new IllegalArgumentException("Don't know how to turn " + json + " into a Component");
            }
            Style style = Style.f_131099_;
            if (object.has("color")) {
                TextColor color = TextColor.m_131268_(object.get("color").getAsString());
                if (color == null) throw new IllegalArgumentException("Invalid color name: " + object.get("color"));
                style = style.m_131148_(color);
            }
            if (object.has("bold")) style = style.m_131136_(object.get("bold").getAsBoolean());
            if (object.has("italic")) style = style.m_131155_(object.get("italic").getAsBoolean());
            if (object.has("underlined")) style = style.m_131162_(object.get("underlined").getAsBoolean());
            if (object.has("strikethrough")) style = style.m_178522_(object.get("strikethrough").getAsBoolean());
            if (object.has("obfuscated")) style = style.m_178524_(object.get("obfuscated").getAsBoolean());
            result.m_6270_(style);
            if (object.has("extra")) {
                for (JsonElement element : object.getAsJsonArray("extra")) result.m_7220_(fromJsonTree(element));
            }
            return result;
        }
    }
}
