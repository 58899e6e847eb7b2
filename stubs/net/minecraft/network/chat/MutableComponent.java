// Stand-in for Minecraft's MutableComponent (not the real class).
package net.minecraft.network.chat;

public class MutableComponent {
}
