// Stand-in for Minecraft's client's HierarchicalModel (not the real class).
package net.minecraft.client.model;

public class HierarchicalModel {
}
