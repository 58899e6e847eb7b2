/*
 * Turns a UnitTemplate into JSON text and back through the shared GSON, and wraps that text in a
 * CompoundTag under the key json. encode goes through json and decode ends in parse, so NBT and
 * plain JSON share the same rules and checks. GSON's only customisation is an adapter factory that
 * Gson consults for every type; it leaves writing as is and reshapes read failures.
 */
package com.garmera.hywrecruitmentmanager.editor.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;

/**
 * JSON form of templates and settings: records by component name through their canonical constructors, enums by
 * name, numbers also accepted as strings. A failed read surfaces the constructor's own validation error or the
 * {@link NumberFormatException} rather than Gson's wrapper.
 */
public final class TemplateCodec {
    public static final Gson GSON = new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // getDelegateAdapter skips this factory and returns the adapter Gson would otherwise
            // pick, so the wrapper does not wrap itself.
            TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    try {
                        return delegate.read(in);
                    } catch (RuntimeException failed) {
                        // Only the immediate cause is examined, and only when the outer exception
                        // is exactly RuntimeException or a JsonSyntaxException. For example, a
                        // JsonSyntaxException around a NumberFormatException rethrows the
                        // NumberFormatException, while an IllegalArgumentException already
                        // unwrapped by a nested adapter passes on unchanged.
                        if ((failed.getClass() == RuntimeException.class || failed instanceof JsonSyntaxException)
                                && failed.getCause() instanceof RuntimeException cause) throw cause;
                        throw failed;
                    }
                }
            };
        }
    }).create();

    private TemplateCodec() {
    }

    public static String json(UnitTemplate template) {
        return GSON.toJson(template);
    }

    public static UnitTemplate parse(String json) {
        UnitTemplate template = GSON.fromJson(json, UnitTemplate.class);
        // Gson gives null for a JSON null, which would otherwise leave the caller with no
        // template.
        if (template == null) throw new IllegalArgumentException("Missing unit template");
        return template;
    }

    public static CompoundTag encode(UnitTemplate template) {
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("json", json(template));
        return tag;
    }

    public static UnitTemplate decode(CompoundTag tag) {
        // A null tag, or a failed check on the json key, ends here before any parsing.
        if (tag == null || !tag.m_128425_("json", Tag.TAG_STRING))
            throw new IllegalArgumentException("Unit template data must hold its JSON");
        return parse(tag.m_128461_("json"));
    }
}
