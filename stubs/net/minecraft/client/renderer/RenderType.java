// Stand-in for Minecraft's RenderType (not the real class): a named draw state, optionally with a texture; equal when both match.
package net.minecraft.client.renderer;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;

/**
 * Minecraft's RenderType also carries the draw state's vertex format, mode and setup steps, none
 * of which this stub keeps.
 */
public class RenderType {
    private static final RenderType LINES = new RenderType("lines", null);

    private final String name;
    private final ResourceLocation texture;

    private RenderType(String name, ResourceLocation texture) {
        this.name = name;
        this.texture = texture;
    }

    public static RenderType m_110504_() {
        return LINES;
    }

    public static RenderType m_110446_(ResourceLocation texture) {
        // Builds a new object on each call, whereas Minecraft caches one per texture; the equals
        // below makes two objects with one texture compare equal.
        return new RenderType("entity_solid", texture);
    }

    public static RenderType m_110458_(ResourceLocation texture) {
        return new RenderType("entity_cutout_no_cull", texture);
    }

    public static RenderType m_110473_(ResourceLocation texture) {
        return new RenderType("entity_translucent", texture);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof RenderType type && name.equals(type.name) && Objects.equals(texture, type.texture);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, texture);
    }

    @Override
    public String toString() {
        return texture == null ? name : name + "[" + texture + "]";
    }
}
