// Stand-in for Minecraft's MobEffect (not the real class).
package net.minecraft.world.effect;

public class MobEffect {
}
