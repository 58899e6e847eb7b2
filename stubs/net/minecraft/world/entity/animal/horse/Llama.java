// Stand-in for Minecraft's Llama (not the real class).
package net.minecraft.world.entity.animal.horse;

public class Llama {
    public static class Variant {
    }
}
