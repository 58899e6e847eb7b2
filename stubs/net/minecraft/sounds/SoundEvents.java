// Stand-in for Minecraft's SoundEvents (not the real class).
package net.minecraft.sounds;

public class SoundEvents {
}
