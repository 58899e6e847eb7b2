// Stand-in for Minecraft's InteractionHand (not the real class).
package net.minecraft.world;

public class InteractionHand {
}
