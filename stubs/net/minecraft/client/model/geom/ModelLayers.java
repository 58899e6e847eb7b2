// Stand-in for Minecraft's client's ModelLayers (not the real class).
package net.minecraft.client.model.geom;

public class ModelLayers {
}
