// Stand-in for Minecraft's CreativeModeTabs (not the real class): tab contents are fixed lists here, so nothing needs rebuilding.
package net.minecraft.world.item;

import net.minecraft.core.HolderLookup;
import net.minecraft.world.flag.FeatureFlagSet;

public final class CreativeModeTabs {
    private CreativeModeTabs() {
    }

    public static boolean m_269226_(FeatureFlagSet enabledFeatures, boolean hasPermissions, HolderLookup.Provider registries) {
        // Always false; Minecraft rebuilds and returns true on first use or changed settings.
        return false;
    }
}
