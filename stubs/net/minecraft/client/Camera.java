// Stand-in for Minecraft's client's Camera (not the real class).
package net.minecraft.client;

public class Camera {
}
