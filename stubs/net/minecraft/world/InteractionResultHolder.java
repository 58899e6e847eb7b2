// Stand-in for Minecraft's InteractionResultHolder (not the real class).
package net.minecraft.world;

public class InteractionResultHolder<T> {
}
