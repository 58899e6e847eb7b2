// Stand-in for Minecraft's MobEffectUtil (not the real class).
package net.minecraft.world.effect;

public class MobEffectUtil {
}
