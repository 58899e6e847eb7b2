// Stand-in for Minecraft's client's IllagerModel (not the real class).
package net.minecraft.client.model;

public class IllagerModel<T> {
}
