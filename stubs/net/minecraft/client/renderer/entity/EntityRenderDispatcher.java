// Stand-in for Minecraft's client's EntityRenderDispatcher (not the real class).
package net.minecraft.client.renderer.entity;

public class EntityRenderDispatcher {
}
