// Stand-in for Minecraft's DefaultedRegistry (not the real class): a registry that answers unknown ids with a default.
package net.minecraft.core;

import net.minecraft.resources.ResourceLocation;

public interface DefaultedRegistry<T> extends Registry<T> {
    ResourceLocation m_122315_();
}
