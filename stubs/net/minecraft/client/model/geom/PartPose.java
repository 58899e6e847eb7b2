// Stand-in for Minecraft's client's PartPose (not the real class).
package net.minecraft.client.model.geom;

public class PartPose {
}
