// Stand-in for Minecraft's CreativeModeTabs (not the real class).
package net.minecraft.world.item;

public class CreativeModeTabs {
}
