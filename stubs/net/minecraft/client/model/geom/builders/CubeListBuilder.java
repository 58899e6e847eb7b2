// Stand-in for Minecraft's client's CubeListBuilder (not the real class).
package net.minecraft.client.model.geom.builders;

public class CubeListBuilder {
}
