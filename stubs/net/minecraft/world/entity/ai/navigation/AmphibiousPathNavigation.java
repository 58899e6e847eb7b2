// Stand-in for Minecraft's AmphibiousPathNavigation (not the real class).
package net.minecraft.world.entity.ai.navigation;

public class AmphibiousPathNavigation {
}
