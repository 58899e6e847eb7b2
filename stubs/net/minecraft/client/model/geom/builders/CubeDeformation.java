// Stand-in for Minecraft's client's CubeDeformation (not the real class).
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
}
