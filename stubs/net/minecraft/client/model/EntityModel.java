// Stand-in for Minecraft's client's EntityModel (not the real class).
package net.minecraft.client.model;

public class EntityModel<T> {
}
