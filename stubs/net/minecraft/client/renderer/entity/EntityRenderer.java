// Stand-in for Minecraft's client's EntityRenderer (not the real class).
package net.minecraft.client.renderer.entity;

public class EntityRenderer<T> {
}
