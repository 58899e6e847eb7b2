// Stand-in for Minecraft's client's AnimationUtils (not the real class).
package net.minecraft.client.model;

public class AnimationUtils {
}
