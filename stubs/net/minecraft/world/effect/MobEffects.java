// Stand-in for Minecraft's MobEffects (not the real class).
package net.minecraft.world.effect;

public class MobEffects {
}
