// Stand-in for Minecraft's client's HumanoidArmorLayer (not the real class).
package net.minecraft.client.renderer.entity.layers;

public class HumanoidArmorLayer<T, U, V> {
}
