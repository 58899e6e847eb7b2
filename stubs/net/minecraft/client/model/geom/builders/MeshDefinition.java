// Stand-in for Minecraft's client's MeshDefinition (not the real class).
package net.minecraft.client.model.geom.builders;

public class MeshDefinition {
}
