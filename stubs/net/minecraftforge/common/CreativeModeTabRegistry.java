// Stand-in for Forge's CreativeModeTabRegistry (not the real class): the creative tabs in display order.
package net.minecraftforge.common;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.world.item.CreativeModeTab;

public final class CreativeModeTabRegistry {
    private static final List<CreativeModeTab> SORTED = new CopyOnWriteArrayList<>();

    private CreativeModeTabRegistry() {
    }

    public static List<CreativeModeTab> getSortedCreativeModeTabs() {
        return List.copyOf(SORTED);
    }

    // Whoever makes the game's tabs adds them here, in display order.
    public static void add(CreativeModeTab tab) {
        SORTED.add(tab);
    }
}
