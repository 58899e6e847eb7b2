// Stand-in for Minecraft's ItemProperties (not the real class): item model properties registered per item and for all items.
package net.minecraft.client.renderer.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public final class ItemProperties {
    private static final Map<ResourceLocation, ItemPropertyFunction> f_117820_ = new HashMap<>();
    private static final Map<Item, Map<ResourceLocation, ItemPropertyFunction>> f_117825_ = new HashMap<>();

    private ItemProperties() {
    }

    /** The property of that name registered for item, else the one for all items, else none (null). */
    public static ItemPropertyFunction m_117829_(Item item, ResourceLocation name) {
        ItemPropertyFunction generic = f_117820_.get(name);
        if (generic != null) {
            return generic;
        }
        Map<ResourceLocation, ItemPropertyFunction> forItem = f_117825_.get(item);
        return forItem == null ? null : forItem.get(name);
    }
}
