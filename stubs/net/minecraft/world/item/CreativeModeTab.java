// Stand-in for Minecraft's CreativeModeTab (not the real class): a creative inventory tab and the stacks it shows.
package net.minecraft.world.item;

import java.util.Collection;
import java.util.List;

public class CreativeModeTab {
    private final CreativeModeTab.Type type;
    private final List<ItemStack> displayItems;

    public CreativeModeTab(CreativeModeTab.Type type, List<ItemStack> displayItems) {
        this.type = type;
        this.displayItems = List.copyOf(displayItems);
    }

    public CreativeModeTab.Type m_257962_() {
        return type;
    }

    public Collection<ItemStack> m_260957_() {
        return displayItems;
    }

    public enum Type {
        CATEGORY,
        INVENTORY,
        HOTBAR,
        SEARCH
    }
}
