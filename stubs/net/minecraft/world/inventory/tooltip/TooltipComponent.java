// Stand-in for Minecraft's TooltipComponent (not the real class): extra tooltip content an item may carry.
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
