// Stand-in for Minecraft's MobEffectInstance (not the real class).
package net.minecraft.world.effect;

public class MobEffectInstance {
}
