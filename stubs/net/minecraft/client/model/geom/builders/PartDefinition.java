// Stand-in for Minecraft's client's PartDefinition (not the real class).
package net.minecraft.client.model.geom.builders;

public class PartDefinition {
}
