// Stand-in for Minecraft's client's EntityRendererProvider (not the real class).
package net.minecraft.client.renderer.entity;

public class EntityRendererProvider {
    public static class Context {
    }
}
